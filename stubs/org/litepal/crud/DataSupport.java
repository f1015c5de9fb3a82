// Stand-in for LitePal (org.litepal, not served): a small working replacement of the called members. Each model class
// is one SQLite table (id + the JSON of its plain fields: primitives, boxed numbers, String); associations are not stored.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private long baseObjId;

    private static synchronized SQLiteDatabase db() {
        if (helper == null || helperContext != LitePal.getContext()) {
            helperContext = LitePal.getContext();
            helper = new SQLiteOpenHelper(helperContext, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private static String table(Class<?> clazz) {
        String name = "t_" + clazz.getName().replace('.', '_');
        db().execSQL("CREATE TABLE IF NOT EXISTS " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        return name;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Column column = f.getAnnotation(Column.class);
                Class<?> t = f.getType();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || (column != null && column.ignore())) {
                    continue;
                }
                if (t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private String toJson() throws Exception {
        JSONObject json = new JSONObject();
        for (Field f : fields(getClass())) {
            Object value = f.get(this);
            if (value != null) {
                json.put(f.getName(), value);
            }
        }
        return json.toString();
    }

    private static <T extends DataSupport> T fromRow(Class<T> clazz, long id, String data) throws Exception {
        T obj = clazz.getDeclaredConstructor().newInstance();
        JSONObject json = new JSONObject(data);
        for (Field f : fields(clazz)) {
            if (!json.has(f.getName())) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == int.class || t == Integer.class) {
                f.set(obj, json.getInt(f.getName()));
            } else if (t == long.class || t == Long.class) {
                f.set(obj, json.getLong(f.getName()));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(obj, json.getBoolean(f.getName()));
            } else if (t == float.class || t == Float.class) {
                f.set(obj, (float) json.getDouble(f.getName()));
            } else if (t == double.class || t == Double.class) {
                f.set(obj, json.getDouble(f.getName()));
            } else if (t == short.class || t == Short.class) {
                f.set(obj, (short) json.getInt(f.getName()));
            } else if (t == String.class) {
                f.set(obj, json.getString(f.getName()));
            }
        }
        ((DataSupport) obj).baseObjId = id;
        return obj;
    }

    public synchronized boolean save() {
        try {
            ContentValues values = new ContentValues();
            values.put("data", toJson());
            String table = table(getClass());
            if (baseObjId > 0 && db().update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) {
                return true;
            }
            baseObjId = db().insert(table, null, values);
            return baseObjId > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = db().delete(table(getClass()), "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    public long getBaseObjId() {
        return baseObjId;
    }

    public void clearSavedState() {
        baseObjId = 0;
    }

    public static <T extends DataSupport> List<T> findAll(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db().query(table(modelClass), new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                list.add(fromRow(modelClass, cursor.getLong(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static <T extends DataSupport> T findLast(Class<T> modelClass) {
        return findLast(modelClass, false);
    }

    public static <T extends DataSupport> T findLast(Class<T> modelClass, boolean isEager) {
        try (Cursor cursor = db().query(table(modelClass), new String[]{"id", "data"}, null, null, null, null, "id DESC", "1")) {
            if (cursor.moveToFirst()) {
                return fromRow(modelClass, cursor.getLong(0), cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int deleteAll(Class<?> modelClass) {
        return db().delete(table(modelClass), null, null);
    }
}
