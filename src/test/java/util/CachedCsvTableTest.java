/*
 * Checks that CachedCsvTable reads a file in the storage "patch" folder where each line is an
 * integer key, a comma and a JSON record. Rows are kept in file order, and asRows() adds the key
 * to each record as "_id_". A game runs for the whole test and is stopped in finally, even when an
 * assertion fails.
 */
package util;

import static org.junit.Assert.assertEquals;

import com.game.activity.GameActivity;
import com.game.activity.GameActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.ResourceLoader;
import app.render.ScriptValue;

@RunWith(RobolectricTestRunner.class)
public class CachedCsvTableTest {

    @Test
    public void eachLineIsAKeyedJsonRecordInFileOrder() throws Exception {
        GameActivity game = GameActivityTest.startGame();
        try {
            // Uses CRLF line ends and a trailing line of spaces; that blank line gives no row, so
            // the file yields two rows.
            String csv = "12,{\"name\":\"sword\",\"atk\":5}\r\n3,{\"name\":\"shield\",\"def\":2.5}\r\n    ";
            Files.write(new File(ResourceLoader.storageRoot + "patch/items.csv").toPath(), csv.getBytes(StandardCharsets.UTF_8));
            CachedCsvTable table = CachedCsvTable.obtain("items.csv");
            ScriptValue rows = table.asRows();
            assertEquals(2, rows.getArray().size());
            ScriptValue first = (ScriptValue) rows.getArray().get(0);
            assertEquals(12, ((ScriptValue) first.getMap().get(new ScriptValue("_id_"))).getInt());
            assertEquals("sword", ((ScriptValue) first.getMap().get(new ScriptValue("name"))).getString());
            // valueAt() takes a row index, and 2.5 comes back as a decimal.
            assertEquals(2.5f, ((ScriptValue) table.valueAt(1).getMap().get(new ScriptValue("def"))).getDecimal(), 0f);
            // The keys keep file order, 12 before 3, rather than being sorted.
            assertEquals("[12,3]", app.convert.JsonConverter.valueToString(table.keyList()));
        } finally {
            GameActivityTest.stopGame(game);
        }
    }
}
