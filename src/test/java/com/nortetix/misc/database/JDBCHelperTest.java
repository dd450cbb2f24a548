/*
 * Checks JDBCHelper against an in-memory H2 database holding an item table with two rows, made
 * fresh before each test. The tests cover updates with generated keys, queries mapped row by row,
 * single-value queries, and the QueryData result in table, map, text, HTML and CSV form. They also
 * cover a prepared-statement cache, plain statements in place of prepared ones, the key mode
 * chosen when preparing, and closing a borrowed connection when preparing fails.
 */
package com.nortetix.misc.database;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JDBCHelperTest {
    private Connection connection;
    private JDBCHelper helper;

    @BeforeEach
    void createTable() throws SQLException {
        // An unnamed mem URL gives a private database that vanishes when this connection closes,
        // so each test starts from the same two rows.
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        helper = new JDBCHelper(connection);
        helper.executeUpdate("create table item (id int auto_increment primary key, name varchar(20), price int)");
        // Keys come back through LongRowHandler as 1 and 2 from the auto-increment column; the
        // null argument stores a NULL price.
        assertEquals(1L, helper.executeUpdateWithGeneratedKeys(new JDBCHelper.LongRowHandler(), "insert into item (name, price) values (?, ?)", "pen", 3));
        assertEquals(2L, helper.executeUpdateWithGeneratedKeys(new JDBCHelper.LongRowHandler(), "insert into item (name, price) values (?, ?)", "ink & nib", null));
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    @Test
    void queriesRowsAndSingleValues() throws Exception {
        // The price of pen goes from 3 to 5.
        assertEquals(1, helper.executeUpdate("update item set price = price + ? where name = ?", 2, "pen"));
        DefaultBoundedRangeModel progress = new DefaultBoundedRangeModel();
        // The handler returns null for ink & nib, whose NULL price reads as 0, and that null is
        // left out of the list; IGNORED_PARAM is dropped, leaving 0 as the only bound value.
        List<String> names = helper.withRangeModel(progress).executeQuery(row -> row.getInt("price") > 0 ? row.getString("name") : null,
                "select name, price from item where id > ? order by id", JDBCHelper.IGNORED_PARAM, 0);
        assertEquals(List.of("pen"), names);
        // The attached range model ends at 1.
        assertEquals(1, progress.getValue());
        // A List argument is bound element by element.
        assertEquals(List.of(), helper.executeQuery(row -> 1, "select * from item where id > ?", List.of(5)));
        assertEquals(5, helper.executeQuerySingleInt("select price from item where id = ?", 1));
        // The Nullable variant returns null for a NULL value.
        assertNull(helper.executeQuerySingleIntNullable("select price from item where id = ?", 2));
        assertEquals(2L, helper.executeQuerySingleLong("select count(*) from item"));
        assertEquals("ink & nib", helper.executeQuerySingleString("select name from item where id = ?", 2));
        // A query that returns no row is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> helper.executeQuerySingleInt("select price from item where id = ?", 9));
        SQLException e = assertThrows(SQLException.class, () -> helper.executeUpdate("update nothing set x = ?", 1));
        // The wrapping exception's message names the SQL and its parameters.
        assertTrue(e.getMessage().startsWith("Failed to execute SQL update update nothing set x = ? with params [1]"), e.getMessage());

        JDBCHelper.QueryData data = helper.executeQueryRows("select id, name, price from item order by id");
        assertEquals(2, data.size());
        // Column indexes start at 0: column 2 is price, and 5 plus a NULL sums to 5, while the
        // text column 1 cannot be summed.
        assertEquals(5, data.sum(2));
        assertThrows(IllegalArgumentException.class, () -> data.sum(1));
        TableModel table = data.toTableModel();
        // Column names are as H2 reports them, in upper case.
        assertEquals("NAME", table.getColumnName(1));
        assertEquals("ink & nib", table.getValueAt(1, 1));
        Map<String, Object> first = data.toMaps().get(0);
        assertEquals(5, first.get("PRICE"));
        // The maps keep the columns in query order.
        assertEquals("{ID=1, NAME=pen, PRICE=5}", first.toString());
        // Each column is as wide as its widest entry; numbers align right, text aligns left, and
        // NULL prints as blanks.
        assertEquals(String.join("\n",
                "+----+-----------+-------+",
                "| ID | NAME      | PRICE |",
                "+----+-----------+-------+",
                "|  1 | pen       |     5 |",
                "|  2 | ink & nib |       |",
                "+----+-----------+-------+"), data.toAscii());
        // The first argument becomes the table id, & is escaped, and NULL gives an empty cell.
        assertEquals("<table id=\"items\"><thead>\n\t<tr><th>ID</th><th>NAME</th><th>PRICE</th></tr>\n</thead><tbody>\n"
                + "\t<tr><td>1</td><td>pen</td><td>5</td></tr>\n\t<tr><td>2</td><td>ink &amp; nib</td><td></td></tr>\n</tbody></table>",
                data.toHtml("items", null));
        // Every field is quoted, NULL becomes an empty quoted field, and each row ends with a
        // newline.
        assertEquals("\"ID\",\"NAME\",\"PRICE\"\n\"1\",\"pen\",\"5\"\n\"2\",\"ink & nib\",\"\"\n", data.toCSV());
        assertEquals("Empty Set", helper.executeQueryRows("select * from item where id < 0").toAscii());
    }

    @Test
    void reusesCachedPreparedStatements() throws SQLException {
        // The map is keyed by SQL text.
        Map<String, PreparedStatement> cache = new HashMap<>();
        JDBCHelper cached = new JDBCHelper(connection).withPreparedStatementCache(cache);
        assertEquals("pen", cached.executeQuerySingleString("select name from item where id = ?", 1));
        assertEquals("ink & nib", cached.executeQuerySingleString("select name from item where id = ?", 2));
        assertEquals(1, cached.executeUpdate("update item set price = ? where id = ?", 7, 2));
        // The two queries share one statement and the update adds the second.
        assertEquals(2, cache.size());
        // Cached statements stay open after use so that the next call can reuse them.
        assertFalse(cache.get("select name from item where id = ?").isClosed());
        assertEquals(List.of(7), cached.executeQuery(row -> row.getInt(1), "select price from item where id = ?", 2));
    }

    @Test
    void runsPlainStatementsWhenPreparedOnesAreDisabled() throws SQLException {
        // In this mode SQL runs as plain statements, so values have to be written into the text.
        helper.setDisablePreparedStatement(true);
        assertEquals(1, helper.executeUpdate("update item set price = 4 where id = 2"));
        // Generated keys still come back, and the new row gets 3.
        assertEquals(3L, helper.executeUpdateWithGeneratedKeys(new JDBCHelper.LongRowHandler(), "insert into item (name, price) values ('cap', 1)"));
        assertEquals(4, helper.executeQuerySingleInt("select price from item where id = 2"));
        // 3 + 4 + 1 from pen, the updated ink & nib and cap makes 8.
        assertEquals(8, helper.executeQueryRows("select * from item").sum(2));
        // A placeholder cannot be bound without a prepared statement, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> helper.executeUpdate("update item set price = ?", 1));
    }

    @Test
    void preparesSelectsWithoutGeneratedKeysWhateverTheirLeadingSpace() throws SQLException {
        List<Object> keyModes = new ArrayList<>();
        // The proxy Connection records the second argument of each prepareStatement call, the
        // generated-keys mode, then passes the call on to the real connection.
        Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Connection.class}, (proxy, method, args) -> {
            if (method.getName().equals("prepareStatement")) {
                keyModes.add(args[1]);
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so that SQL errors reach the helper as they were
                // thrown.
                throw e.getCause();
            }
        });
        JDBCHelper recorded = new JDBCHelper(recording);
        // Leading newlines, spaces, tabs and upper case still mark these statements as selects.
        assertEquals(2, recorded.executeQuerySingleInt("\n    SELECT count(*)\n  FROM item"));
        assertEquals(2, recorded.executeQuerySingleInt(" select\tcount(*) from item"));
        assertEquals(1, recorded.executeUpdate("delete from item where id = ?", 1));
        // Both selects are prepared without generated keys and the delete with them.
        assertEquals(List.of(Statement.NO_GENERATED_KEYS, Statement.NO_GENERATED_KEYS, Statement.RETURN_GENERATED_KEYS), keyModes);
    }

    @Test
    void closesTheConnectionWhenTheStatementCannotBePrepared() throws SQLException {
        for (int n = 0; n < 2; n++) {
            Connection own = DriverManager.getConnection("jdbc:h2:mem:");
            // The DataSource proxy answers every call with the one connection, so the test can see
            // whether the helper closed it.
            JDBCHelper pooled = new JDBCHelper((DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DataSource.class}, (proxy, method, args) -> own));
            // Misspelled SQL fails while being prepared, both on the query path and on the
            // generated-keys path.
            assertThrows(SQLException.class, n == 0 ? () -> pooled.executeQuerySingleString("selec name from item")
                    : () -> pooled.executeUpdateWithGeneratedKeys(new JDBCHelper.LongRowHandler(), "inser into item values (1)"));
            assertTrue(own.isClosed());
        }
    }
}
