/*
 * Fills a row with five PumpkinParts, "tree1" to "tree5", that may show pumpkins, and two, "fir1"
 * and "fir2", that keep the default pumpkinAllowed of false and so never do.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.LandscapePart;

public class TreeRowPart extends LandscapePart {
	public TreeRowPart () {
		int treeId = 1;
		int firId = 1;
		int firRow = (int)(Math.random() * 4);
		int fruitRow = (int)(Math.random() * 4);
		
		String name;
		
		for (int i = 0; i < 5; i++) {
			name = "tree" + treeId;
			treeId++;
			PumpkinPart pumpkin = new PumpkinPart(name);
			this.add(pumpkin);
			pumpkin.pumpkinAllowed = true;
		}
		

		for (int i = 0; i < 2; i++) {
			name = "fir" + firId;
			firId++;
			this.add(new PumpkinPart(name));
		}
	}
}
