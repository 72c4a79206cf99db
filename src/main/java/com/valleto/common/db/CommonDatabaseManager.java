/*
 * Owns the application's single embedded Derby database. initDatabase builds a pooled data source
 * under the home directory, wraps it in a QueryRunner and then applies schema patches. The fetch
 * and update helpers run parameterised SQL through that QueryRunner; instead of throwing, they log
 * any SQLException and return null, or -1 for update. fetchControlUiEvents and insertEvent read
 * and write control UI analytics events. initDatabase must run before any query method, because
 * the QueryRunner is created only there.
 */
package com.valleto.common.db;

import com.valleto.common.exceptions.DataException;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.controlui.domains.ControlUiAnalyticEvent;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

public class CommonDatabaseManager {

    protected static CommonDatabaseManager instance = new CommonDatabaseManager();
    private DataSource dataSource;
    private QueryRunner queryRunner;

    public static CommonDatabaseManager getInstance() {
        return instance;
    }

    public void initDatabase() {
        CommonServiceManager serviceManager = CommonServiceManager.getInstance();
        serviceManager.getLogService().logInfo("Init database");
        initConnection();
        // The QueryRunner must exist before the patches run, because PatchManager fetches it
        // through getQueryRunner.
        queryRunner = new QueryRunner(getDataSource());
        new PatchManager().executePatches();
    }

    public QueryRunner getQueryRunner() {
        return this.queryRunner;
    }

    public List<ControlUiAnalyticEvent> fetchControlUiEvents(String uiName, Long startDate, Long endDate) {
        // Both datetime bounds are inclusive, and events come back ordered by id.
        String query = "select ui_name,datetime,button_type,ip_address from control_ui_events where ui_name  = ? and datetime >= ? and datetime <= ? order by id asc";
        // A null list means the query failed, while no matching rows give an empty list, so only a
        // failure becomes a DataException.
        List<Object[]> rows = fetchMultipleObjects(query, uiName,startDate,endDate);
        if (rows == null) {
            throw new DataException("Error fetching events");
        }
        List<ControlUiAnalyticEvent> events = new ArrayList<>();
        // Row values follow the select list order: name, datetime, button type, IP address.
        // Datetime is cast to Long, so that column must come back as a 64-bit integer.
        for(Object[] row : rows){
            ControlUiAnalyticEvent event = new ControlUiAnalyticEvent();
            event.setUiName((String) row[0]);
            event.setDatetime((Long) row[1]);
            event.setButtonType((String) row[2]);
            event.setIpAddress((String) row[3]);
            events.add(event);
        }
        return events;
    }

    public void insertEvent(ControlUiAnalyticEvent event) {
        try {
            // Parameter order must match the column order in INSERT_CONTROL_UI_EVENT: datetime,
            // button type, IP address, UI name. A failed insert is only logged.
            Object[] params ={event.getDatetime(),event.getButtonType().toString(),event.getIpAddress(),event.getUiName()};
            queryRunner.update(CommonSQLConstants.INSERT_CONTROL_UI_EVENT, params);
        } catch (SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in executing query " + CommonSQLConstants.INSERT_CONTROL_UI_EVENT, e);
        }
    }


    public Object[] fetchSingleObject(String query, Object... params) {
        ResultSetHandler<Object[]> handler = new ResultSetHandler<Object[]>() {
            @Override
            public Object[] handle(ResultSet rs) throws SQLException {
                // Only the first row is read. No row and a failed query both give null, so callers
                // cannot tell them apart.
                if (!rs.next()) {
                    return null;
                }
                ResultSetMetaData meta = rs.getMetaData();
                int cols = meta.getColumnCount();
                Object[] result = new Object[cols];

                for (int i = 0; i < cols; i++) {
                    // JDBC columns are numbered from 1, hence i + 1.
                    result[i] = rs.getObject(i + 1);
                }

                return result;
            }
        };
        try {
            return queryRunner.query(query, handler, params);
        } catch (SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in executing query " + query, e);
            return null;
        }
    }


    public List<Object[]> fetchMultipleObjects(String query, Object... params) {
        ArrayListHandler handler = new ArrayListHandler();
        try {
            return queryRunner.query(query, handler, params);
        } catch (SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in executing query " + query, e);
            return null;
        }
    }


    public <T> T fetchSingle(Class<T> objClass, String query, Object... params) {
        // BeanHandler maps the first row's columns onto objClass properties by name and gives null
        // when there is no row.
        ResultSetHandler<T> handler = new BeanHandler(objClass);
        try {
            return queryRunner.query(query, handler, params);
        } catch (SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in executing query "+query, e);
            return null;
        }
    }


    public <T> List<T> fetchMultiple(Class<T> objClass, String query, Object... params) {
        // Each row becomes an objClass bean. No rows give an empty list, and a failure gives null.
        BeanListHandler<T> beanListHandler = new BeanListHandler(objClass);
        try {
            return queryRunner.query(query, beanListHandler, params);
        } catch (SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in executing query "+query, e);
            return null;
        }
    }

    public int update(String sql, Object... params) {
        try {
            // Returns the number of rows changed, or -1 after logging a failure.
            return queryRunner.update(sql, params);
        } catch (SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in executing query "+sql, e);
            return -1;
        }
    }

    private void initConnection() {
        try {
            // The pool is built only once; later calls keep the existing data source.
            if(dataSource == null) {
                Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
                String homeDir = CommonServiceManager.getInstance().getCommonConfigService().getHomeDir();
                String logFilePath = homeDir + File.separator + "logs" + File.separator + "derby.log";
                // Set before the first connection so that Derby writes its log to the home logs
                // folder.
                System.setProperty("derby.stream.error.file", logFilePath);
                String dbDir = homeDir + File.separator + "data" + File.separator + "db";
                ConnectionFactory connectionFactory = new DriverManagerConnectionFactory("jdbc:derby:" + dbDir + ";create=true", null);
                PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
                ObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(poolableConnectionFactory);
                // The factory and the pool refer to each other, so the pool must be handed back to
                // the factory before any connection is borrowed.
                poolableConnectionFactory.setPool(connectionPool);
                dataSource = new PoolingDataSource<>(connectionPool);
                // test the connection
                Connection connection = dataSource.getConnection();
                // Borrowing and returning one connection makes Derby boot now, so setup errors are
                // logged here rather than on the first query.
                connection.close();
            }
        } catch (ClassNotFoundException | SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in setting DataSource", e);
        }
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public Connection getConnection() {
        try {
            // Callers must close the connection to return it to the pool; null means none could be
            // obtained.
            return dataSource.getConnection();
        } catch (SQLException e) {
            CommonServiceManager.getInstance().getLogService().logError("Error in fetching database connection", e);
            return null;
        }
    }

}
