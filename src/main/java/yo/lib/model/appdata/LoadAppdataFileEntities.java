/*
 * Background task that reads every appdata_files row through the DAO in doRun; getEntities returns
 * null until that run has finished.
 */
package yo.lib.model.appdata;

import java.util.List;

import rs.lib.task2.ThreadTask;

import yo.lib.model.database.OptionsDatabase;

public class LoadAppdataFileEntities extends ThreadTask {
    private final AppdataDao myDao;
    private List<AppdataFileEntity> myEntities;
    public LoadAppdataFileEntities() {
        myDao = OptionsDatabase.geti().appdataDao();
    }

    @Override
    protected void doRun() {
        myEntities = myDao.getAllFileEntities();
    }

    public List<AppdataFileEntity> getEntities() {
        return myEntities;
    }
}
