package es.garnelor.mylibrary.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.garnelor.mylibrary.Utils;

import java.io.File;

import org.json.JSONObject;

/**
 * SQLite cache of request responses, kept as one table of request key, params and body text. The
 * constructor also registers the instance as the shared one.
 */
public class Store extends SQLiteOpenHelper{

    //Nombre del fichero que almacena la base de datos
    private final String DB_FILEPATH;

    //Nombres de las tablas de la base de datos
    private static String TB_DATA = "data";

    //Estructura de la tabla de cache
    String sqlCreate = "CREATE TABLE " + TB_DATA +
            " (request TEXT, param TEXT, data  TEXT)";

    Context myContext;

    private SQLiteDatabase myDataBase;


    private static Store mInstance = null;

    /**
     * Returns null until the constructor has run, and returns the most recently constructed store
     * after that.
     */
    public static synchronized Store getInstance() {
        return mInstance;
    }

    public Store(Context context, String dbName) {
        super(context, dbName, null, 1);
        //Guardamos el contexto para la importación y exportación de la BD
        mInstance = this;
        myContext = context;
        String packageName = myContext.getPackageName();
        // The database file's own path, which import and export read and write directly.
        DB_FILEPATH = context.getDatabasePath(dbName).getPath();
        // Opening here runs onCreate or onUpgrade straight away.
        myDataBase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Creación de la base de datos al instalar
        db.execSQL(sqlCreate);
    }

    /**
     * Only cached responses are held, so an upgrade simply drops them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        //Si hay una actualización de la base de datos se eliminan los datos existentes y se crean nuevos
        db.execSQL("DROP TABLE IF EXISTS " + TB_DATA);
        db.execSQL(sqlCreate);
    }

    public void resetData(String request){
        ContentValues values  = new ContentValues();
        values.put("data", "");
        String[] argsUpdate   = {request};
        myDataBase.update(TB_DATA, values, "request=?", argsUpdate);
    }

    public void deleteRequest(String request) {
        String[] argsUpdate = {request};
        myDataBase.delete(TB_DATA, "request=?", argsUpdate);
    }

    public void update(String request, String data) {
        update(request, "", data);
    }

    public void update(String request, String param, String data){

        String[] argsDel   = {request};
        // Deleting first keeps at most one row per request key. Any old params are replaced.
        myDataBase.delete(TB_DATA, "request=?", argsDel);

        ContentValues newdata = new ContentValues();
        newdata.put("request", request);
        newdata.put("data", data);
        newdata.put("param", param);
        myDataBase.insert(TB_DATA, null, newdata);
    }

    private Cursor find(String request, String param){
        Cursor c = null;
        String[] campos = {"data"};
        String       sql = "";
        String[] argsWhere;
        // With a null param, a row matches on the request key alone.
        if (param != null){
            sql = "request=? and param=?";
            argsWhere = new String[]{request, param};
        }else{
            sql = "request=?";
            argsWhere = new String[]{request};
        }
        c = myDataBase.query(TB_DATA, campos, sql, argsWhere, null, null, null);
        // The cursor is left on its first row so that callers can read column 0 directly.
        if (c.moveToFirst()) {};
        return c;
    }

    /**
     * Returns null when there is no entry, because "" is not valid JSON.
     */
    public JSONObject getDataJson(String request) {
        JSONObject jsonObject = null;
        try {
            String r = getData(request, null);
            jsonObject = new JSONObject(r);
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
        return jsonObject;
    }

    public String getData(String request) {
        return getData(request, null);
    }

    /**
     * Returns "" when no row matches, which callers treat as a cache miss.
     */
    public String getData(String request, String param) {
        String data = "";
        Cursor c = find(request, param);
        if (c!=null && c.getCount()>0){
            data = c.getString(0);
        }
        if (c != null) c.close();
        return data;
    }
    /**
     * Cierra la base de datos
     */
    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }

    /**
     * Importar base de datos
     */
    public boolean importDatabase(String dbPath){
        //Cerramos la base de datos para realizar la importación
        close();
        //Borramos la base de datos existente.
        File oldDb = new File(DB_FILEPATH);
        // The file is deleted after close() so that no open handle remains on it.
        oldDb.delete();
        //Copiamos la base de datos
        boolean copiaCorrecta = Utils.copyFile(dbPath, DB_FILEPATH);
        // Reopening runs onCreate or onUpgrade against the copied file.
        SQLiteDatabase newdb = getWritableDatabase();
        newdb.close();
        myDataBase = getWritableDatabase();
        return copiaCorrecta;
    }

    /**
     * Exportar base de datos
     */
    public boolean exportDatabase(String outFileName) {
        // Returns false without copying when external storage is not writeable.
        boolean isCopy = false;
        //Open your local db as the input stream
        String inFileName = DB_FILEPATH;
        //Open the empty db as the output stream
        if (Utils.isSDCardWriteable())
            isCopy = Utils.CopyStream(inFileName, outFileName);
        return isCopy;
    }
}
