/*
 * Brings the database schema up to date at start-up by running SQL patch files from the classpath
 * patches folder, in the order patch_config.json lists them. The highest version stored in the
 * config table decides which patches are skipped, and each applied patch records its own version
 * there. For one product code the config and report tables get COMMON_ names, which are
 * substituted into the patch text. Any SQL or read error is logged and stops the remaining
 * patches.
 */
package com.valleto.common.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.valleto.common.domains.PatchData;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public class PatchManager {

    private static final String COMMON_DBCONFIG = "COMMON_DBCONFIG";
    private static final String DBCONFIG = "DBCONFIG";

    private static final String COMMON_REPORT = "COMMON_REPORT";


    private String dbConfigName = DBCONFIG;
    private String reportTableName = "REPORT";

    public void executePatches() {
        try {
            initDBConfigTableName();
            QueryRunner queryRunner = CommonDatabaseManager.getInstance().getQueryRunner();
            // Version 0 applies on a fresh database, so every listed patch runs.
            int version = 0;
            if(isSchemaExists()) {
                version = (Integer)queryRunner.query("SELECT MAX(version) FROM " + dbConfigName, new ScalarHandler());
            }
            List<PatchData> patches = this.getPatches();
            for(PatchData patch : patches) {
                // Patches run in file order, and only those above the stored version run. With 3
                // stored and patches 1 to 5 listed, 4 and 5 run.
                if (patch.getVersion() <= version) {
                    continue;
                }
                InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("patches/" + patch.getFile());
                String patchString = new String(Utils.readInputStream(inputStream), StandardCharsets.UTF_8);
                CommonServiceManager.getInstance().getLogService().logDebug("Patch Str: " + patchString);
                // Patch files name tables through the placeholders {{DBCONFIG_NAME}} and
                // {{REPORT}}, which are filled in here.
                patchString = patchString.replaceAll("\\{\\{DBCONFIG_NAME\\}\\}", dbConfigName);
                patchString = patchString.replaceAll("\\{\\{REPORT\\}\\}", reportTableName);
                // Statements are split at every semicolon, so patch SQL must not contain one
                // inside a literal.
                List<String> queries = Utils.getValueAsList(patchString, ";");
                for(String query : queries) {
                    CommonServiceManager.getInstance().getLogService().logDebug("Executing patch: " + query);
                    queryRunner.update(query);
                }
                // The version is recorded only after all of a patch's statements succeed. A
                // failure midway leaves the earlier statements applied and the version unchanged.
                updateVersion(queryRunner, patch.getVersion());
            }
        } catch (SQLException | IOException e) {
            CommonServiceManager.getInstance().getLogService().logError("Exception in patch manager",e);
        }
    }

    private void initDBConfigTableName() {
        if(Utils.checkEqualsIgnoreNullAndCase(CommonServiceManager.getInstance().getCommonConfigService().getProductCode(), "sdvoe")) {
            dbConfigName = COMMON_DBCONFIG;
            reportTableName = COMMON_REPORT;
        }
        CommonServiceManager.getInstance().getLogService().logDebug("DBCONFIG name: " + dbConfigName);
    }

    private boolean isSchemaExists() throws SQLException {
        // Looks the table up by its exact name in the database metadata. Derby stores unquoted
        // names in upper case, which these constants match.
        ResultSet resultSet = CommonDatabaseManager.getInstance().getConnection().getMetaData().getTables(null, null, dbConfigName, null);
        boolean exists = false;
        if(resultSet.next()) {
            exists = true;
        }
        resultSet.close();
        return exists;
    }

    private void updateVersion(QueryRunner queryRunner, int version) throws SQLException {
        // The table keeps a single row holding the latest applied version.
        queryRunner.update("DELETE FROM " + dbConfigName);
        queryRunner.update("INSERT INTO " +dbConfigName+"(version) VALUES (?)", version);
    }

    private List<PatchData> getPatches() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        CollectionType javaType = mapper.getTypeFactory().constructCollectionType(List.class, PatchData.class);
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("patches/patch_config.json");
        return mapper.readValue(inputStream, javaType);
    }
}
