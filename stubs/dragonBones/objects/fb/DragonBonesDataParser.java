// Stand-in for the DragonBones runtime's FlatBuffers parser (not served as a jar): turns an
// FbArmature binary into DragonBonesData.
package dragonBones.objects.fb;

import dragonBones.objects.DragonBonesData;

public class DragonBonesDataParser {
	private static DragonBonesDataParser ourInstance;

	public static synchronized DragonBonesDataParser geti() {
		if (ourInstance == null) ourInstance = new DragonBonesDataParser();
		return ourInstance;
	}

	public DragonBonesData parseSkeletonData(FbArmature fb) {
		DragonBonesData data = new DragonBonesData();
		if (fb == null) return data;
		for (int i = 0, n = fb.armaturesLength(); i < n; i++) {
			FbArmature.FbArmatureData fa = fb.armatures(i);
			DragonBonesData.ArmatureData a = new DragonBonesData.ArmatureData();
			a.name = fa.name();
			for (int j = 0, m = fa.bonesLength(); j < m; j++) {
				FbArmature.FbBone fbb = fa.bones(j);
				DragonBonesData.BoneData b = new DragonBonesData.BoneData();
				b.name = fbb.name();
				b.parent = fbb.parent();
				b.texture = fbb.texture();
				b.x = fbb.x();
				b.y = fbb.y();
				b.rotation = fbb.rotation();
				a.bones.add(b);
			}
			for (int j = 0, m = fa.animationsLength(); j < m; j++) {
				FbArmature.FbAnimation fan = fa.animations(j);
				DragonBonesData.AnimationData an = new DragonBonesData.AnimationData();
				an.name = fan.name();
				an.duration = fan.duration();
				an.loop = fan.loop();
				for (int k = 0, l = fan.tracksLength(); k < l; k++) {
					FbArmature.FbTrack ft = fan.tracks(k);
					float[] frames = new float[ft.framesLength()];
					for (int f = 0; f < frames.length; f++) frames[f] = ft.frames(f);
					an.tracks.put(ft.bone(), frames);
				}
				a.animations.put(an.name, an);
			}
			data.armatures.put(a.name, a);
		}
		return data;
	}
}
