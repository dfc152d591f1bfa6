/*
 * Unit tests for the script table types. They cover an LRU list searched with a key that the
 * stored entries compare themselves against, and an insertion-ordered map with separate key and
 * value iterators. They also cover a growable object list with a ranged stable sort, and the
 * quaternion, matrix and vector maths. Each test builds its own objects, and no state is shared
 * between tests.
 */
package app.script.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TableTypesTest {

    /** A cached entry whose own equals accepts its String key, as the engine's cache entries do. */
    static final class Entry {
        final String name;

        Entry(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            // Accepts a String equal to name and otherwise only itself, so the lookup below finds
            // a by the key "a" only if the list asks the stored entry, not the key, whether they
            // match.
            return o instanceof String ? name.equals(o) : o == this;
        }

        @Override
        public int hashCode() {
            // Hashes like name, so an entry and its String key also agree on hash code.
            return name.hashCode();
        }
    }

    @Test
    public void lruListMatchesThroughTheStoredEntryAndMovesAHitToTheFront() {
        LruList list = new LruList(16);
        Entry a = new Entry("a"), b = new Entry("b"), c = new Entry("c");
        // Each add goes to the front, so after three adds the order is c, b, a.
        list.add(a);
        list.add(b);
        list.add(c);
        assertSame(c, list.at(0));
        // The hit moves a to the front, giving a, c, b, which the next two checks confirm.
        assertSame(a, list.lookup("a"));
        assertSame(a, list.at(0));
        assertSame(b, list.at(2));
        // A key that no entry accepts gives null.
        assertNull(list.lookup("z"));
        assertSame(a, list.removeAt(0));
        assertEquals(2, list.size());
    }

    @Test
    public void boundedMapIteratesKeysOrValuesInInsertionOrder() {
        BoundedMap map = new BoundedMap();
        map.put("z", 1);
        // A fresh IntKey(5) finds this entry later, so IntKey is matched by value, not identity.
        map.put(new IntKey(5), 2);
        map.put("a", 3);
        List<Object> keys = new ArrayList<>(), values = new ArrayList<>();
        // Keys come back as z, the IntKey, then a: insertion order, not sorted order.
        for (BoundedMap.DrawableIterator it = map.iterator(); it.hasNext(); ) keys.add(it.next());
        for (BoundedMap.DrawableIterator it = map.valueIterator(); it.hasNext(); ) values.add(it.next());
        assertEquals("z", keys.get(0));
        assertEquals("a", keys.get(2));
        assertEquals(List.of(1, 2, 3), values);
        assertEquals(2, map.get(new IntKey(5)));
    }

    @Test
    public void sortPutsAAfterBWhenCompareIsTrueAndKeepsEqualsInOrder() {
        ObjectList list = new ObjectList();
        for (String s : new String[]{"x", "b2", "a1", "b1", "a2"}) list.add(s);
        // by first letter only; sorts [1, 5), leaving "x" in place
        list.sort(1, 5, (a, b) -> ((String) a).charAt(0) > ((String) b).charAt(0));
        // Within [1, 5) only first letters decide, so a1 and a2, then b2 and b1, keep the order
        // they had.
        assertEquals(List.of("x", "a1", "a2", "b2", "b1"), list);
        // Reading past the end gives null, and setting index 7 of a five-item list grows it to
        // eight.
        assertNull(list.getAt(9));
        list.set(7, "far");
        assertEquals(8, list.size());
    }

    @Test
    public void quatSlerpAndMatrixWriteOnlyTheRotation() {
        Quat q = new Quat();
        // Slerping halfway from identity to a quarter turn about z gives a 45° turn, so m00 and
        // m10 are cos 45° and m01 is its negative.
        Quat end = new Quat().setFromAxisAngle((float) Math.PI / 2, 0, 0, 2);
        q.slerp(end, 0.5f);
        Matrix4 m = new Matrix4();
        m.setTranslation(7, 8, 9);
        // The translation set before survives and m33 stays 1, so toMatrix writes only the upper
        // 3x3 block.
        q.toMatrix(m);
        float c = (float) Math.cos(Math.PI / 4);
        assertEquals(c, m.m00, 1e-5);
        assertEquals(-c, m.m01, 1e-5);
        assertEquals(c, m.m10, 1e-5);
        assertEquals(7, m.m03, 0);
        assertEquals(9, m.m23, 0);
        assertEquals(1, m.m33, 0);
    }

    @Test
    public void crossIsInPlaceAndRightHanded() {
        Vector3 x = new Vector3(1, 0, 0);
        // cross writes x × y = z into x itself and returns it.
        Vector3 r = x.cross(new Vector3(0, 1, 0));
        assertSame(x, r);
        assertEquals(1, r.z, 0);
        assertEquals(0, r.x, 0);
        // (3, 4) against the default origin gives 9 + 16 = 25, with no square root taken.
        assertEquals(25, new Position(3, 4).distanceSq(new Position()), 0);
    }
}
