/*
 * Runs SQL through JDBC and turns the results into Java values. Each execute method takes a
 * connection from the DataSource and builds a statement with prepareStatement. That is a plain
 * Statement when prepared statements are disabled, otherwise a PreparedStatement with the
 * arguments bound in order. The method then runs the statement, hands rows to a RowHandler, and
 * closes the statement and the connection. An optional map caches prepared statements by SQL text
 * and hands them out wrapped so that close is ignored, and NonClosingDataSource does the same for
 * one supplied connection. QueryData holds a query's column names and rows and renders them as a
 * Swing table model, maps, text, HTML or CSV.
 */
package com.nortetix.misc.database;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.swing.BoundedRangeModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a DataSource plus per-instance settings; setters and with* methods only store values,
 * which are read each time a statement is built or a query runs, so changes affect later calls
 * only.
 */
public class JDBCHelper {

    private static final Logger log = Logger.getLogger(JDBCHelper.class.getName());
    /**
     * Sentinel argument that prepareStatement compares by reference (!=) and binds nothing for, so
     * the SQL carries one fewer placeholder per occurrence.
     */
    public static final String IGNORED_PARAM = "IGNORED_PARAM";
    /**
     * Milliseconds; executeQuery marks its log line SLOW only when elapsed time is strictly
     * greater, so 1000 ms is not slow and 1001 ms is.
     */
    private static final long SLOW_QUERY_THRESHOLD = 1000;

    @NotNull
    private final DataSource dataSource;
    /**
     * Level for routine timing messages, FINE by default; messages are built only when the logger
     * accepts this level.
     */
    private Level logLevel;
    /**
     * Capacity of the list executeQuery allocates on the first kept row; queries that keep no rows
     * never allocate it.
     */
    private int initialCapacity;
    /**
     * Null disables caching; when set, statements are stored under their exact SQL text and the
     * map keeps them, since callers only ever receive close-ignoring proxies.
     */
    private @Nullable Map<String, PreparedStatement> preparedStatementCache;
    /**
     * Progress model updated only by executeQuery; null means no progress reporting.
     */
    private @Nullable BoundedRangeModel rangeModel;
    /**
     * These three limits stay unapplied while null; prepareStatement copies each non-null value
     * onto every statement it builds, plain or prepared.
     */
    private Integer maxRows;
    private Integer queryTimeoutSeconds;
    private Integer maxFieldSize;
    /**
     * When true, statements are plain and unparameterised, and any call that passes arguments
     * fails with IllegalArgumentException.
     */
    private boolean disablePreparedStatement;
    /**
     * Applied only when a new PreparedStatement is created, so cached statements keep the fetch
     * size they were created with and plain statements get none.
     */
    private Integer fetchSize;

    /**
     * Wraps the connection so the close() each call performs leaves it open; closing the real
     * connection remains with whoever supplied it.
     */
    public JDBCHelper(@NotNull Connection connection) {
        this(new NonClosingDataSource(connection));
    }

    public JDBCHelper(@NotNull DataSource dataSource) {
        this.logLevel = Level.FINE;
        this.initialCapacity = 100;
        this.dataSource = dataSource;
    }

    public final Level getLogLevel() {
        return this.logLevel;
    }

    public final void setLogLevel(@Nullable Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Returns the driver's update count. Try-with-resources closes the statement and connection
     * before the catch runs. Every failure, including failing to obtain the connection, is
     * reported with the SQL and arguments. A SQLException is rethrown as a new SQLException that
     * keeps the SQLState and vendor code; anything else is logged as SEVERE and rethrown
     * unchanged.
     */
    public final int executeUpdate(@Language("SQL") @NotNull String sql, Object... args) throws SQLException {
        try {
            try (Connection connection = this.obtainConnection();
                 Statement ps = this.prepareStatement(connection, sql, args)) {
                // Timing starts after the statement is built, so the logged duration covers
                // execution only.
                long startTime = System.currentTimeMillis();
                int result = this._executeUpdate(ps, sql);
                if (log.isLoggable(this.logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(this.logLevel, "Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                }
                return result;
            }
        } catch (Throwable e) {
            String msg = "Failed to execute SQL update " + sql;
            if (args != null && args.length > 0) {
                msg = msg + " with params " + Arrays.asList(args);
            }

            msg = msg + "\nError: " + e.toString();
            if (e instanceof SQLException) {
                throw new SQLException(msg, ((SQLException) e).getSQLState(), ((SQLException) e).getErrorCode(), e);
            } else {
                log.log(Level.SEVERE, msg);
                throw e;
            }
        }
    }

    /**
     * Runs the update and passes only the first row of generated keys to the handler, returning
     * null when the driver reports none. The connection is obtained before the try, so a failure
     * there propagates without the added message; RuntimeExceptions also pass through unwrapped
     * and unlogged.
     */
    @Nullable
    public final <E> E executeUpdateWithGeneratedKeys(RowHandler<E> generatedKeysHandler, @Language("SQL") String sql, Object... args) throws SQLException {
        Connection connection = this.obtainConnection();
        Statement ps = null;
        try {
            ps = this.prepareStatement(connection, sql, args);
            long startTime = System.currentTimeMillis();
            this._executeUpdate(ps, sql);
            if (log.isLoggable(this.logLevel)) {
                long duration = System.currentTimeMillis() - startTime;
                log.log(this.logLevel, "Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
            }

            // Keys are available because the statement asked for RETURN_GENERATED_KEYS, either in
            // preparedStatementFor for non-select SQL or in _executeUpdate for plain statements.
            try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeysHandler.handle(generatedKeys);
                }
                return null;
            }
        } catch (SQLException e) {
            throw new SQLException("Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString(), e);
        } catch (Error e) {
            log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
            throw e;
        } finally {
            // closeQuietly logs instead of throwing, so a failure closing the statement cannot
            // stop the connection from being closed.
            closeQuietly(ps);
            connection.close();
        }
    }

    /**
     * Collection form of executeQuery; arguments are bound in the collection's iteration order.
     */
    public final <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull @Language("SQL") String sql, Collection<?> args) throws SQLException {
        return this.executeQuery(rowHandler, sql, args.toArray(new Object[0]));
    }

    /**
     * Calls begin once, then handle for each row. Null results are dropped, so the list holds only
     * kept rows in result-set order and is a fresh empty list when none are kept. Timing starts
     * before the connection is obtained, unlike the update methods.
     */
    @NotNull
    public final <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull @Language("SQL") String sql, Object... args) throws SQLException {
        long startTime = System.currentTimeMillis();
        try (Connection connection = this.obtainConnection();
             Statement ps = this.prepareStatement(connection, sql, args);
             ResultSet resultSet = this._executeQuery(ps, sql, args)) {
            List<E> result = null;

            try {
                // Copied once so a single model receives both the reset and every update during
                // this call.
                BoundedRangeModel rangeModelLocal = this.rangeModel;
                if (rangeModelLocal != null) {
                    rangeModelLocal.setValue(0);
                }

                rowHandler.begin(resultSet);

                while (resultSet.next()) {
                    E handle = rowHandler.handle(resultSet);
                    if (handle != null) {
                        if (result == null) {
                            result = new ArrayList(this.initialCapacity);
                        }

                        result.add(handle);
                        if (rangeModelLocal != null) {
                            // Progress counts kept rows, not rows read: a 10-row result where
                            // handle returns null for 4 ends at 6.
                            rangeModelLocal.setValue(result.size());
                        }
                    }
                }

                if (log.isLoggable(this.logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    String speed;
                    if (duration > SLOW_QUERY_THRESHOLD) {
                        speed = "SLOW ";
                    } else {
                        speed = "";
                    }

                    log.log(this.logLevel, "Executed " + speed + "query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }

                // A non-null list is always returned, so callers never need a null check.
                return result == null ? new ArrayList<>(0) : result;
            } catch (SQLException e) {
                // Only failures raised while reading rows get this message; failures opening the
                // connection, preparing or executing propagate from the resource header unchanged.
                throw new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection + "\nError: " + e.toString(), e);
            } catch (Error e) {
                log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
                throw e;
            }
        }
    }

    /**
     * A PreparedStatement already carries its SQL and bound values; a plain Statement must be
     * given the SQL text and can only run without arguments.
     */
    private ResultSet _executeQuery(Statement ps, @NotNull @Language("SQL") String sql, Object[] args) throws SQLException {
        if (ps instanceof PreparedStatement) {
            return ((PreparedStatement) ps).executeQuery();
        } else if (args == null || args.length == 0) {
            return ps.executeQuery(sql);
        } else {
            throw new IllegalStateException("non-empty args array should have generated a PreparedStatement");
        }
    }

    /**
     * Plain statements request generated keys here because they get no key option when created;
     * prepared ones got theirs in preparedStatementFor.
     */
    private int _executeUpdate(Statement ps, @NotNull @Language("SQL") String sql) throws SQLException {
        return ps instanceof PreparedStatement ? ((PreparedStatement) ps).executeUpdate() : ps.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * Null-tolerant close for finally blocks that logs a SQLException at WARNING instead of
     * throwing; with the statement cache on, the proxy turns this close into a no-op.
     */
    public static void closeQuietly(Statement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "Unable to close " + ps, e);
            }
        }

    }

    /**
     * Reads at most the first row: returns null for an empty result, otherwise handle's value for
     * row one. A second row is only logged as a warning and the first row's value is still
     * returned. Failures after the connection is obtained are rethrown with the SQL, arguments,
     * connection and thread name.
     */
    @Nullable
    public final <E> E executeQuerySingleRow(RowHandler<E> rowHandler, @NotNull @Language("SQL") String sql, Object... args) throws SQLException, IllegalArgumentException {
        Connection connection = this.obtainConnection();
        Statement ps = null;
        try {
            ps = this.prepareStatement(connection, sql, args);
            long startTime = System.currentTimeMillis();

            try (ResultSet resultSet = this._executeQuery(ps, sql, args)) {
                // begin runs before next() so handlers that read metadata, as QueryDataRowHandler
                // does, are ready for the first row.
                rowHandler.begin(resultSet);
                if (!resultSet.next()) {
                    if (this.logLevel.intValue() >= Level.FINE.intValue()) {
                        log.log(Level.FINE, "No rows returned for " + ps);
                    }
                    return null;
                }

                E result = rowHandler.handle(resultSet);
                if (resultSet.next()) {
                    log.log(Level.WARNING, "More than one row returned for " + ps);
                }

                if (log.isLoggable(this.logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(this.logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }

                return result;
            }
        } catch (SQLException e) {
            throw new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection + "via thread " + Thread.currentThread().getName() + "\nError: " + e.toString(), e);
        } catch (Error e) {
            log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
            throw e;
        } finally {
            closeQuietly(ps);
            connection.close();
        }
    }

    /**
     * Every execute method takes a connection per call and closes it afterwards; with
     * NonClosingDataSource this is the same proxied connection every time.
     */
    private Connection obtainConnection() throws SQLException {
        return this.dataSource.getConnection();
    }

    /**
     * Throws IllegalArgumentException both when no row comes back and when the first column is SQL
     * NULL, because IntegerRowHandler maps NULL to null.
     */
    @NotNull
    public final Integer executeQuerySingleInt(@NotNull @Language("SQL") String sql, Object... args) throws SQLException, IllegalArgumentException {
        Integer result = this.executeQuerySingleRow(new IntegerRowHandler(), sql, args);
        if (result == null) {
            throw new IllegalArgumentException("Null result for SQL: " + sql + " with args: " + Arrays.asList(args));
        } else {
            return result;
        }
    }

    /**
     * Returns null for both an empty result and a NULL value; the two cases cannot be told apart
     * here.
     */
    @Nullable
    public final Integer executeQuerySingleIntNullable(@NotNull @Language("SQL") String sql, Object... args) throws SQLException {
        return this.executeQuerySingleRow(new IntegerRowHandler(), sql, args);
    }

    @Nullable
    public final Long executeQuerySingleLong(@NotNull @Language("SQL") String sql, Object... args) throws SQLException {
        return this.executeQuerySingleRow(new LongRowHandler(), sql, args);
    }

    @Nullable
    public final String executeQuerySingleString(@NotNull @Language("SQL") String sql, Object... args) throws SQLException {
        return this.executeQuerySingleRow(new StringRowHandler(), sql, args);
    }

    /**
     * The handler's column labels are set by begin inside executeQuery, so getColumnNames is read
     * only after that call. QueryDataRowHandler never returns null, so every row is kept and each
     * row's size matches the label count.
     */
    public final QueryData executeQueryRows(@Language("SQL") @NotNull String sql, Object... args) throws SQLException {
        QueryDataRowHandler rowHandler = new QueryDataRowHandler();
        List<List<Object>> rows = this.executeQuery(rowHandler, sql, args);
        return new QueryData(rowHandler.getColumnNames(), rows);
    }

    /**
     * Builds the statement for one call and applies the row, timeout and field-size limits. If
     * anything fails after the statement exists, it is closed before the exception is rethrown, so
     * callers get either a ready statement or nothing to clean up.
     */
    private Statement prepareStatement(Connection connection, @NotNull @Language("SQL") String sql, Object[] args) throws SQLException {
        Statement stmt = null;

        try {
            if (this.disablePreparedStatement) {
                if (args != null && args.length != 0) {
                    throw new IllegalArgumentException("Cannot use args when disablePreparedStatement is true");
                }

                stmt = connection.createStatement();
            } else {
                PreparedStatement preparedStatement = this.preparedStatementFor(connection, sql);
                // A null args array binds nothing.
                if (args != null) {
                    // i is the 1-based JDBC parameter index and advances only for bound values;
                    // for example, args ("a", IGNORED_PARAM, 5) set index 1 to "a" and index 2 to
                    // 5.
                    int i = 0;
                    for (Object eachArg : args) {
                        // The IGNORED_PARAM sentinel is skipped and does not consume a parameter index
                        if (eachArg != IGNORED_PARAM) {
                            ++i;
                            preparedStatement.setObject(i, eachArg);
                        }
                    }
                }

                stmt = preparedStatement;
            }

            if (this.maxRows != null) {
                stmt.setMaxRows(this.maxRows);
            }

            if (this.queryTimeoutSeconds != null) {
                stmt.setQueryTimeout(this.queryTimeoutSeconds);
            }

            if (this.maxFieldSize != null) {
                stmt.setMaxFieldSize(this.maxFieldSize);
            }

            return stmt;
        } catch (SQLException e) {
            if (stmt != null) {
                stmt.close();
            }

            throw e;
        } catch (RuntimeException e) {
            if (stmt != null) {
                stmt.close();
            }

            throw e;
        }
    }

    /**
     * The cache lookup keys on the SQL string alone; the connection argument is used only when a
     * new statement has to be prepared.
     */
    protected PreparedStatement preparedStatementFor(Connection connection, @NotNull @Language("SQL") String sql) throws SQLException {
        PreparedStatement result = this.preparedStatementCache == null ? null : this.preparedStatementCache.get(sql);
        if (result == null) {
            // Statement.NO_GENERATED_KEYS for selects, Statement.RETURN_GENERATED_KEYS otherwise
            int returnKeys = sql.trim().toLowerCase().startsWith("select") ? Statement.NO_GENERATED_KEYS : Statement.RETURN_GENERATED_KEYS;
            // Example: "  SELECT 1" trims and lowercases to "select 1" and gets NO_GENERATED_KEYS,
            // while "WITH t AS (...) SELECT ..." does not start with select and so asks for keys.
            result = connection.prepareStatement(sql, returnKeys);
            if (this.fetchSize != null) {
                result.setFetchSize(this.fetchSize);
            }

            if (this.preparedStatementCache != null) {
                // The unwrapped statement is stored; a new proxy is built on every call below
                // around whichever statement was found or made.
                this.preparedStatementCache.put(sql, result);
            }
        }

        if (this.preparedStatementCache != null) {
            // Cached statements are wrapped so that close() calls leave them open for reuse
            PreparedStatement wrapped = result;
            result = (PreparedStatement) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[]{PreparedStatement.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("close")) {
                            return null;
                        } else {
                            try {
                                // All other calls, including setObject and the limit setters,
                                // reach the cached statement, so settings applied in one call stay
                                // on it in later calls.
                                return method.invoke(wrapped, args);
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            } catch (InvocationTargetException e) {
                                log.log(Level.WARNING, e.getMessage(), e);
                                // Driver SQLExceptions reach the caller unwrapped; any other cause
                                // is logged at WARNING and wrapped in RuntimeException.
                                throw e.getCause() instanceof SQLException ? e.getCause() : new RuntimeException(e.getCause());
                            }
                        }
                    });
        }

        return result;
    }

    /**
     * Only executeQuery reports to this model: it sets the value to 0 before reading and to the
     * kept-row count after each kept row. This class never sets the model's minimum or maximum.
     */
    @NotNull
    public final JDBCHelper withRangeModel(BoundedRangeModel rangeModel) {
        this.rangeModel = rangeModel;
        return this;
    }

    public final void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public final void setQueryTimeoutSeconds(Integer queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public final void setMaxFieldSize(Integer maxFieldSize) {
        this.maxFieldSize = maxFieldSize;
    }

    public void setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
    }

    public Integer getFetchSize() {
        return this.fetchSize;
    }

    /**
     * Returns this for chaining; the value is only a sizing hint used when a first row is kept.
     */
    public final JDBCHelper withInitialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    /**
     * The map is stored as given, not copied, so the caller shares it; passing null turns caching
     * off.
     */
    public final JDBCHelper withPreparedStatementCache(Map<String, PreparedStatement> cache) {
        this.preparedStatementCache = cache;
        return this;
    }

    public @Nullable Map<String, PreparedStatement> getPreparedStatementCache() {
        return this.preparedStatementCache;
    }

    public final boolean isDisablePreparedStatement() {
        return this.disablePreparedStatement;
    }

    public final void setDisablePreparedStatement(boolean disablePreparedStatement) {
        this.disablePreparedStatement = disablePreparedStatement;
    }

    /**
     * Row callback. begin receives the result set once before iteration, and handle is called with
     * the cursor on each row in turn. executeQuery drops a null from handle, while
     * executeQuerySingleRow returns it as is.
     */
    @FunctionalInterface
    public interface RowHandler<E> {
        /**
         * Empty default, so a lambda can supply handle alone.
         */
        default void begin(ResultSet resultSet) throws SQLException {
        }

        @Nullable
        E handle(ResultSet currentRow) throws SQLException;
    }

    /**
     * Column names plus rows of values, with each row checked in the constructor to have exactly
     * one value per column. The array and lists are stored as given, so the getters return the
     * live data.
     */
    public static final class QueryData implements Serializable {
        /**
         * Shared instance with no columns and an immutable empty row list; fromMaps returns it for
         * empty input.
         */
        public static final QueryData EMPTY_DATA = new QueryData(new String[0], Collections.emptyList());
        final String[] columnNames;
        final List<List<Object>> rows;

        /**
         * Rejects the first row whose size differs from the column count; for example, 3 names and
         * a row [1, "x"] throw IllegalArgumentException.
         */
        public QueryData(String[] columnNames, List<List<Object>> rows) {
            for (List<Object> eachRow : rows) {
                if (eachRow.size() != columnNames.length) {
                    throw new IllegalArgumentException("Row contains " + eachRow.size() + " values, but columnNames contains " + columnNames.length + ": " + eachRow);
                }
            }
            this.columnNames = columnNames;
            this.rows = rows;
        }

        /**
         * Column order comes from the first map's key iteration order, and each row is its map's
         * values() in that map's own order. Values are not matched to keys by name, so columns
         * line up only when all maps iterate the same keys in the same order. A map with a
         * different key count fails the constructor check.
         */
        public static QueryData fromMaps(List<Map<String, Object>> maps) {
            if (maps.isEmpty()) {
                return EMPTY_DATA;
            } else {
                Map<String, Object> first = maps.iterator().next();
                ArrayList<String> columnNames = new ArrayList<>(first.keySet());
                List<List<Object>> tmpRows = maps.stream().map((stringObjectMap) -> new ArrayList<>(stringObjectMap.values())).collect(Collectors.toList());
                return new QueryData(columnNames.toArray(new String[0]), tmpRows);
            }
        }

        /**
         * Treats the first CSV record as the header and throws NullPointerException when the input
         * has none. Each later record becomes a row after every cell passes through
         * StringUtils.nullForEmptyString. A record whose cell count differs from the header makes
         * the constructor throw.
         */
        public static QueryData fromCsv(CSVReader csv) throws IOException {
            String[] headerLine = Objects.requireNonNull(csv.readNext());
            List<List<Object>> tmpRows = new ArrayList<>();

            String[] cur;
            while ((cur = csv.readNext()) != null) {
                for (int i = 0; i < cur.length; ++i) {
                    cur[i] = StringUtils.nullForEmptyString(cur[i]);
                }
                // Arrays.asList gives a fixed-size list backed by cur, so RowMap.put can replace
                // cells but a row can never grow.
                tmpRows.add(Arrays.asList(cur));
            }

            return new QueryData(headerLine, tmpRows);
        }

        public String[] getColumnNames() {
            return this.columnNames;
        }

        public List<List<Object>> getRows() {
            return this.rows;
        }

        /**
         * Live view: counts, names and values are read from this object's array and lists on every
         * call, so later changes to them show in the model.
         */
        public TableModel toTableModel() {
            return new AbstractTableModel() {
                public int getRowCount() {
                    return QueryData.this.rows.size();
                }

                public int getColumnCount() {
                    return QueryData.this.columnNames.length;
                }

                public Object getValueAt(int rowIndex, int columnIndex) {
                    try {
                        return QueryData.this.rows.get(rowIndex).get(columnIndex);
                    } catch (Exception e) {
                        // Out-of-range indexes and other failures are rethrown with the row and
                        // column named.
                        throw new RuntimeException("Unable to get row " + rowIndex + ", col " + columnIndex, e);
                    }
                }

                public String getColumnName(int column) {
                    return QueryData.this.columnNames[column];
                }
            };
        }

        /**
         * Builds one name-to-index map shared by all RowMaps, so each map reads and writes its
         * underlying row list. With duplicate column names the later index wins: columns [id,
         * name, id] give {id=2, name=1}, so keySet has 2 keys while size() is 3.
         */
        public List<Map<String, Object>> toMaps() {
            LinkedHashMap<String, Integer> indexByName = new LinkedHashMap<>();

            for (int i = 0; i < this.columnNames.length; ++i) {
                String columnName = this.columnNames[i];
                indexByName.put(columnName, i);
            }

            ArrayList<Map<String, Object>> result = new ArrayList<>(this.rows.size());
            for (List<Object> eachRow : this.rows) {
                result.add(new RowMap(indexByName, eachRow));
            }

            return result;
        }

        /**
         * Renders a boxed text table. Each column's width starts at its header length and grows to
         * the longest value's toString. Example: columns [id, name] with one row [7, "bob"] give
         * widths [2, 4] and borders "+----+------+".
         */
        public String toAscii() {
            if (this.rows.isEmpty()) {
                return "Empty Set";
            } else {
                int[] widths = new int[this.columnNames.length];
                Boolean[] rightAlign = new Boolean[widths.length];

                for (int i = 0; i < widths.length; ++i) {
                    widths[i] = Math.max(widths[i], this.columnNames[i].length());
                }

                for (List<Object> row : this.rows) {
                    for (int i = 0; i < widths.length; ++i) {
                        // Rows shorter than the column list print blanks instead of failing.
                        Object v = i < row.size() ? row.get(i) : null;
                        if (v != null) {
                            widths[i] = Math.max(widths[i], v.toString().length());
                            // Alignment follows the last non-null value in the column: right when
                            // it is a Number, left otherwise; a column holding only nulls stays
                            // left-aligned.
                            rightAlign[i] = v instanceof Number;
                        }
                    }
                }

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < widths.length; ++i) {
                    // Two extra dashes cover the single space printed on each side of every cell.
                    int width = widths[i] + 2;
                    sb.append('+');

                    while (width-- > 0) {
                        sb.append('-');
                    }
                }

                sb.append('+').append("\n");

                for (int i = 0; i < widths.length; ++i) {
                    int width = widths[i];
                    sb.append('|').append(' ');
                    // The format string becomes, for example, "%-4s" for left and "%4s" for right
                    // alignment, padding to the column width.
                    sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s", this.columnNames[i]));
                    sb.append(' ');
                }

                sb.append('|').append("\n");

                for (int i = 0; i < widths.length; ++i) {
                    int width = widths[i] + 2;
                    sb.append('+');

                    while (width-- > 0) {
                        sb.append('-');
                    }
                }

                sb.append('+').append("\n");

                for (List<Object> row : this.rows) {
                    for (int i = 0; i < widths.length; ++i) {
                        int width = widths[i];
                        sb.append('|').append(' ');
                        Object v = i < row.size() ? row.get(i) : null;
                        v = v == null ? "" : v.toString();
                        sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s", v));
                        sb.append(' ');
                    }

                    sb.append('|').append("\n");
                }

                for (int i = 0; i < widths.length; ++i) {
                    int width = widths[i] + 2;
                    sb.append('+');

                    while (width-- > 0) {
                        sb.append('-');
                    }
                }

                // The final border gets no trailing newline.
                sb.append('+');
                return sb.toString();
            }
        }

        public String toHtml() {
            return this.toHtml(null, null);
        }

        /**
         * Emits a thead row of column names and one tr per data row; names and values pass through
         * StringUtils.escapeXMLString, and null values print as empty cells. The id or class
         * attribute is added only when StringUtils.isEmpty reports the value as non-empty.
         */
        public String toHtml(@Nullable String id, @Nullable String className) {
            StringBuilder sb = new StringBuilder();
            sb.append("<table");
            if (!StringUtils.isEmpty(id)) {
                sb.append(" id=\"").append(id).append("\"");
            }

            if (!StringUtils.isEmpty(className)) {
                sb.append(" class=\"").append(className).append("\"");
            }

            sb.append("><thead>\n");
            sb.append("\t<tr>");
            for (String eachName : this.columnNames) {
                sb.append("<th>");
                StringUtils.escapeXMLString(eachName, sb);
                sb.append("</th>");
            }

            sb.append("</tr>\n");
            sb.append("</thead><tbody>\n");

            for (List<Object> eachRow : this.rows) {
                sb.append("\t<tr>");

                for (Object eachValue : eachRow) {
                    sb.append("<td>");
                    String s = eachValue == null ? "" : eachValue.toString();
                    StringUtils.escapeXMLString(s, sb);
                    sb.append("</td>");
                }

                sb.append("</tr>\n");
            }

            sb.append("</tbody></table>");
            return sb.toString();
        }

        /**
         * Adds intValue() of each Number in the column, skipping nulls; any other value throws.
         * Fractions are truncated per value, and int addition wraps on overflow: values 2, null,
         * 3.9 sum to 5.
         */
        public int sum(int columnIndex) {
            int sum = 0;

            for (List<Object> eachRow : this.rows) {
                Object o = eachRow.get(columnIndex);
                if (o instanceof Number) {
                    sum += ((Number) o).intValue();
                } else if (o != null) {
                    throw new IllegalArgumentException("Cannot sum non-numeric value '" + o + "' at columnIndex " + columnIndex + " (" + this.columnNames[columnIndex] + ")");
                }
            }

            return sum;
        }

        /**
         * Writes the header line followed by every row through opencsv's CSVWriter into a string,
         * with null values written as empty strings.
         */
        public String toCSV() throws IOException {
            try (StringWriter writer = new StringWriter()) {
                (new CSVWriter(writer)).writeAll(csvLines(this.toTableModel()));
                return writer.toString();
            }
        }

        /** The header row and the rows of a table, as opencsv's writeAll takes them. */
        private static List<String[]> csvLines(TableModel model) {
            List<String[]> lines = new ArrayList<>();
            // Row -1 produces the header line, so a table with 2 rows yields 3 lines.
            for (int row = -1; row < model.getRowCount(); row++) {
                String[] line = new String[model.getColumnCount()];
                for (int column = 0; column < line.length; column++) {
                    line[column] = row < 0 ? model.getColumnName(column) : Objects.toString(model.getValueAt(row, column), "");
                }
                lines.add(line);
            }
            return lines;
        }

        /**
         * Same result as toCSV.
         */
        public String getCSV() throws IOException {
            return this.toCSV();
        }

        public boolean isEmpty() {
            return this.rows.isEmpty();
        }

        /**
         * Returns 0 when the row list is null.
         */
        public int size() {
            return this.getRows() == null ? 0 : this.getRows().size();
        }

        /**
         * Map view of one row: keys come from the shared name-to-index map, and values live in the
         * row list. Existing keys can be replaced, which writes through to the row, but keys
         * cannot be added or removed and clear throws.
         */
        public static final class RowMap implements Map<String, Object> {
            private LinkedHashMap<String, Integer> indexByName;
            private List<Object> values;

            public RowMap(LinkedHashMap<String, Integer> indexByName, List<Object> values) {
                this.indexByName = indexByName;
                this.values = values;
            }

            /**
             * Hashes the values only; equals additionally requires an equal index map.
             */
            public int hashCode() {
                return this.values.hashCode();
            }

            public void clear() {
                throw new UnsupportedOperationException();
            }

            public Object put(String key, Object value) {
                Integer index = this.indexByName.get(key);
                if (index == null) {
                    throw new UnsupportedOperationException("You can only replace existing items, not add new ones");
                } else {
                    Object result = this.values.get(index);
                    this.values.set(index, value);
                    return result;
                }
            }

            public Object remove(Object key) {
                throw new UnsupportedOperationException();
            }

            /**
             * Stops with UnsupportedOperationException at the first unknown key, after earlier
             * entries have already been written.
             */
            public void putAll(Map<? extends String, ? extends Object> m) {
                for (Entry<? extends String, ?> entry : m.entrySet()) {
                    this.put(entry.getKey(), entry.getValue());
                }
            }

            /**
             * Counts values, which exceeds the key count when column names repeat.
             */
            public int size() {
                return this.values.size();
            }

            public Collection<Object> values() {
                return this.values;
            }

            public Set<String> keySet() {
                return this.indexByName.keySet();
            }

            public boolean isEmpty() {
                return this.size() == 0;
            }

            public boolean containsKey(Object key) {
                return this.indexByName.containsKey(key);
            }

            public boolean containsValue(Object value) {
                return this.values.contains(value);
            }

            /**
             * An unknown key gives null, the same as a key whose value is null; containsKey tells
             * the two apart.
             */
            public Object get(Object key) {
                Integer index = this.indexByName.get(key);
                return index == null ? null : this.values.get(index);
            }

            /**
             * Builds a snapshot of entries in column order; later puts do not change entries
             * already returned, and setValue on them throws.
             */
            public Set<Entry<String, Object>> entrySet() {
                LinkedHashSet<Entry<String, Object>> result = new LinkedHashSet<>(this.size());

                for (Entry<String, Integer> eachIndexEntry : this.indexByName.entrySet()) {
                    result.add(new SimpleImmutableEntry(eachIndexEntry.getKey(), this.values.get(eachIndexEntry.getValue())));
                }

                return result;
            }

            /**
             * Equal only to another RowMap with an equal index map and equal values; other Map
             * implementations with the same entries compare unequal.
             */
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                } else if (o != null && this.getClass() == o.getClass()) {
                    RowMap rowMap = (RowMap) o;
                    if (!this.indexByName.equals(rowMap.indexByName)) {
                        return false;
                    } else {
                        return this.values.equals(rowMap.values);
                    }
                } else {
                    return false;
                }
            }

            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append('{');
                String delim = "";

                for (Entry<String, Integer> entry : this.indexByName.entrySet()) {
                    sb.append(delim).append(entry.getKey()).append('=').append(this.values.get(entry.getValue()));
                    delim = ", ";
                }

                sb.append('}');
                return sb.toString();
            }

            private static final class SimpleImmutableEntry implements Entry<String, Object> {
                final String key;
                final Object value;

                private SimpleImmutableEntry(String key, Object value) {
                    this.key = key;
                    this.value = value;
                }

                public String getKey() {
                    return this.key;
                }

                public Object getValue() {
                    return this.value;
                }

                public Object setValue(Object value) {
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    /**
     * Serves one caller-supplied connection through a proxy that ignores close(), so JDBCHelper's
     * per-call close leaves it open. The proxy is created on first use and the same one is
     * returned from then on.
     */
    public static final class NonClosingDataSource implements DataSource {
        final Connection connection;
        private PrintWriter logWriter;
        private Connection cachedConnection;

        public NonClosingDataSource(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() throws SQLException {
            if (this.cachedConnection == null) {
                // The proxy ignores close() so the wrapped connection stays open
                this.cachedConnection = (Connection) Proxy.newProxyInstance(JDBCHelper.class.getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("close")) {
                            return null;
                        } else {
                            try {
                                // All other methods are forwarded; SQLException and
                                // RuntimeException causes are rethrown as they are, and any other
                                // cause is wrapped in RuntimeException.
                                return method.invoke(NonClosingDataSource.this.connection, args);
                            } catch (InvocationTargetException e) {
                                if (!(e.getCause() instanceof SQLException) && !(e.getCause() instanceof RuntimeException)) {
                                    throw new RuntimeException(e);
                                } else {
                                    throw e.getCause();
                                }
                            }
                        }
                    }
                });
            }

            return this.cachedConnection;
        }

        /**
         * Credentials are not supported; this throws AbstractMethodError.
         */
        public Connection getConnection(String username, String password) throws SQLException {
            throw new AbstractMethodError();
        }

        /**
         * Always reports 0; setLoginTimeout below stores nothing.
         */
        public int getLoginTimeout() throws SQLException {
            return 0;
        }

        /**
         * Returns the helper's own logger.
         */
        public Logger getParentLogger() {
            return JDBCHelper.log;
        }

        public PrintWriter getLogWriter() throws SQLException {
            return this.logWriter;
        }

        public void setLoginTimeout(int seconds) throws SQLException {
        }

        public void setLogWriter(PrintWriter out) throws SQLException {
            this.logWriter = out;
        }

        /**
         * Reports no wrapped interfaces; unwrap throws AbstractMethodError.
         */
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return false;
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new AbstractMethodError();
        }
    }

    /**
     * Collects every column of each row as a list of objects, using labels read in begin. begin
     * must run before handle, as executeQuery ensures, and each begin replaces the labels from the
     * previous result set.
     */
    public static class QueryDataRowHandler implements RowHandler<List<Object>> {
        private String[] columnHeaders;

        public QueryDataRowHandler() {
        }

        public List<Object> handle(ResultSet currentRow) throws SQLException {
            int columnCount = this.columnHeaders.length;
            ArrayList<Object> arrayList = new ArrayList<>(columnCount);

            for (int i = 0; i < columnCount; ++i) {
                try {
                    // JDBC columns are 1-based, hence i + 1.
                    arrayList.add(currentRow.getObject(i + 1));
                } catch (SQLException e) {
                    // Keeps the SQLState and vendor code while naming the failing column number.
                    throw new SQLException("Unable to read column " + (i + 1), e.getSQLState(), e.getErrorCode(), e);
                }
            }

            return arrayList;
        }

        public void begin(ResultSet resultSet) throws SQLException {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            ArrayList<String> tmpColumnHeaders = new ArrayList<>(columnCount);

            for (int i = 0; i < columnCount; ++i) {
                // getColumnLabel gives the SQL alias when one is present, for example "name" for
                // SELECT full_name AS name.
                tmpColumnHeaders.add(metaData.getColumnLabel(i + 1));
            }

            this.columnHeaders = tmpColumnHeaders.toArray(new String[0]);
        }

        public String[] getColumnNames() {
            return this.columnHeaders;
        }
    }

    public static class LongRowHandler implements RowHandler<Long> {
        public LongRowHandler() {
        }

        public Long handle(ResultSet currentRow) throws SQLException {
            // getLong returns 0 for SQL NULL, so wasNull is checked to return null instead; only
            // the first column is read.
            long result = currentRow.getLong(1);
            return currentRow.wasNull() ? null : result;
        }
    }

    public static class StringRowHandler implements RowHandler<String> {
        public StringRowHandler() {
        }

        public String handle(ResultSet currentRow) throws SQLException {
            // Reads the first column only; SQL NULL comes back as null.
            return currentRow.getString(1);
        }
    }

    public static class IntegerRowHandler implements RowHandler<Integer> {
        public IntegerRowHandler() {
        }

        @Nullable
        public Integer handle(ResultSet currentRow) throws SQLException {
            // Same NULL handling as LongRowHandler; executeQuerySingleInt relies on it to reject a
            // NULL value.
            int result = currentRow.getInt(1);
            return currentRow.wasNull() ? null : result;
        }
    }
}
