// Stand-in for the DragonBones runtime's FlatBuffers skeleton (not served as a jar): the root table
// of an armature binary (<name>.bin), read with flatbuffers-java. Schema of this stand-in:
//   table FbArmature { armatures:[FbArmatureData]; }
//   table FbArmatureData { name:string; bones:[FbBone]; animations:[FbAnimation]; }
//   table FbBone { name:string; parent:string; texture:string; x:float; y:float; rotation:float; }
//   table FbAnimation { name:string; duration:float; loop:bool; tracks:[FbTrack]; }
//   table FbTrack { bone:string; frames:[float]; }   // frames: time, x, y, rotation, ...
package dragonBones.objects.fb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;

public final class FbArmature extends Table {
	public static FbArmature getRootAsFbArmature(ByteBuffer bb) {
		return getRootAsFbArmature(bb, new FbArmature());
	}

	public static FbArmature getRootAsFbArmature(ByteBuffer bb, FbArmature obj) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return obj.__assign(bb.getInt(bb.position()) + bb.position(), bb);
	}

	public FbArmature __assign(int i, ByteBuffer bb) {
		__reset(i, bb);
		return this;
	}

	public int armaturesLength() {
		int o = __offset(4);
		return o != 0 ? __vector_len(o) : 0;
	}

	public FbArmatureData armatures(int j) {
		int o = __offset(4);
		return o != 0 ? new FbArmatureData().__assign(__indirect(__vector(o) + j * 4), bb) : null;
	}

	public static final class FbArmatureData extends Table {
		public FbArmatureData __assign(int i, ByteBuffer bb) {
			__reset(i, bb);
			return this;
		}

		public String name() {
			int o = __offset(4);
			return o != 0 ? __string(o + bb_pos) : null;
		}

		public int bonesLength() {
			int o = __offset(6);
			return o != 0 ? __vector_len(o) : 0;
		}

		public FbBone bones(int j) {
			int o = __offset(6);
			return o != 0 ? new FbBone().__assign(__indirect(__vector(o) + j * 4), bb) : null;
		}

		public int animationsLength() {
			int o = __offset(8);
			return o != 0 ? __vector_len(o) : 0;
		}

		public FbAnimation animations(int j) {
			int o = __offset(8);
			return o != 0 ? new FbAnimation().__assign(__indirect(__vector(o) + j * 4), bb) : null;
		}
	}

	public static final class FbBone extends Table {
		public FbBone __assign(int i, ByteBuffer bb) {
			__reset(i, bb);
			return this;
		}

		public String name() {
			int o = __offset(4);
			return o != 0 ? __string(o + bb_pos) : null;
		}

		public String parent() {
			int o = __offset(6);
			return o != 0 ? __string(o + bb_pos) : null;
		}

		public String texture() {
			int o = __offset(8);
			return o != 0 ? __string(o + bb_pos) : null;
		}

		public float x() {
			int o = __offset(10);
			return o != 0 ? bb.getFloat(o + bb_pos) : 0;
		}

		public float y() {
			int o = __offset(12);
			return o != 0 ? bb.getFloat(o + bb_pos) : 0;
		}

		public float rotation() {
			int o = __offset(14);
			return o != 0 ? bb.getFloat(o + bb_pos) : 0;
		}
	}

	public static final class FbAnimation extends Table {
		public FbAnimation __assign(int i, ByteBuffer bb) {
			__reset(i, bb);
			return this;
		}

		public String name() {
			int o = __offset(4);
			return o != 0 ? __string(o + bb_pos) : null;
		}

		public float duration() {
			int o = __offset(6);
			return o != 0 ? bb.getFloat(o + bb_pos) : 0;
		}

		public boolean loop() {
			int o = __offset(8);
			return o != 0 && bb.get(o + bb_pos) != 0;
		}

		public int tracksLength() {
			int o = __offset(10);
			return o != 0 ? __vector_len(o) : 0;
		}

		public FbTrack tracks(int j) {
			int o = __offset(10);
			return o != 0 ? new FbTrack().__assign(__indirect(__vector(o) + j * 4), bb) : null;
		}
	}

	public static final class FbTrack extends Table {
		public FbTrack __assign(int i, ByteBuffer bb) {
			__reset(i, bb);
			return this;
		}

		public String bone() {
			int o = __offset(4);
			return o != 0 ? __string(o + bb_pos) : null;
		}

		public int framesLength() {
			int o = __offset(6);
			return o != 0 ? __vector_len(o) : 0;
		}

		public float frames(int j) {
			int o = __offset(6);
			return o != 0 ? bb.getFloat(__vector(o) + j * 4) : 0;
		}
	}
}
