/*
 * Maps the four direction codes to a horizontal sign and to their opposite. Codes outside 1..4
 * give -1 from sign and come back unchanged from opposite.
 */
package rs.lib;

/**
 * Directions of actors on a street: 1 faces left, 2 faces right; 3 and 4 are the right and left
 * facing variants used by some actors. Direction 2 and 3 go towards +x.
 */
public final class DirectionMath {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private DirectionMath() {
    }

    /**
     * +1 for a direction towards +x, -1 otherwise.
     */
    public static int sign(int direction) {
        return (direction == RIGHT || direction == 3) ? 1 : -1;
    }

    public static int opposite(int direction) {
        switch (direction) {
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            // 3 and 4 swap with each other, so a variant stays a variant: opposite(3) is 4 and
            // opposite(4) is 3.
            case 3:
                return 4;
            case 4:
                return 3;
            default:
                return direction;
        }
    }
}
