package layout2;

/**
 * Nine anchor points plus NONE; all() returns them in declaration order as a new array.
 */
public enum Position {
    LeftTop, CenterTop, RightTop, RightMiddle, RightBottom, CenterBottom, LeftBottom, LeftMiddle, CenterMiddle, NONE;

    public static Position[] all() {
        return new Position[]{LeftTop, CenterTop, RightTop, RightMiddle, RightBottom, CenterBottom, LeftBottom, LeftMiddle, CenterMiddle, NONE};
    }
}
