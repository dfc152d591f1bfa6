/*
 * Mutable pair of integer coordinates that a parent container writes as a child's origin during
 * layout.
 */
package layout3;

public class Point2 {
    /**
     * 子节点在父容器中的X坐标，该坐标为子节点的起始X坐标，不包括子节点所在的边距，该坐标由父容器确定，在布局完成前可能会发生改变。
     */
    public int posX;

    /**
     * 子节点在父容器中的Y坐标，该坐标为子节点的起始Y坐标，不包括子节点所在的边距，该坐标由父容器确定，在布局完成前可能会发生改变。
     */
    public int posY;

    public Point2() {
        super();
    }

    public Point2(int x, int y) {
        super();
        this.posX = x;
        this.posY = y;
    }

}
