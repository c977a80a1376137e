/*
 * Keeps each Realm file's objects as plain Java objects in memory, shared by the Realm instances
 * open on that path, and writes them out whole as space-padded JSON text. This is unlike Realm,
 * whose native core stores objects in its own binary file format.
 */
package io.realm;

import io.realm.annotations.RealmClass;
import io.realm.exceptions.RealmFileException;
import io.realm.exceptions.RealmMigrationNeededException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm's native storage engine: the objects of one file, shared by every open
 * Realm instance of that file, and kept until the last of them closes.
 *
 * File format: one JSON object, written in whole 4096-byte pages (the text padded with spaces):
 * {"schema": {"<table>": ["<field>", ...], ...}, "<table>": [{"<field>": value, ...}, ...], ...}.
 * A table is the model class's simple name or its @RealmClass name; the columns are the model's
 * non-static fields. Values are JSON numbers, booleans, strings or null.
 */
final class RealmStore {

    private static final int PAGE_SIZE = 4096;
    private static final Map<String, RealmStore> openStores = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldsByClass = new ConcurrentHashMap<>();

    private final RealmConfiguration configuration;
    private final File file;
    private final ReentrantLock writeLock = new ReentrantLock();
    private volatile Map<Class<?>, List<RealmObject>> tables;
    private int openCount;

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.file = new File(configuration.getPath());
    }

    static RealmStore open(RealmConfiguration configuration) {
        synchronized (openStores) {
            RealmStore store = openStores.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(configuration);
                store.load();
                openStores.put(configuration.getPath(), store);
            }
            store.openCount++;
            return store;
        }
    }

    static boolean delete(RealmConfiguration configuration) {
        synchronized (openStores) {
            if (openStores.containsKey(configuration.getPath())) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm: "
                        + configuration.getPath());
            }
            File file = new File(configuration.getPath());
            return !file.exists() || file.delete();
        }
    }

    void release() {
        synchronized (openStores) {
            openCount--;
            if (openCount == 0) {
                openStores.remove(configuration.getPath());
            }
        }
    }

    void lockWrites() {
        writeLock.lock();
    }

    void unlockWrites() {
        writeLock.unlock();
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> table(Class<E> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
        return (List<E>) rows;
    }

    Set<String> getClassNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Class<?> clazz : configuration.getModelClasses()) {
            names.add(tableName(clazz));
        }
        return names;
    }

    <E extends RealmObject> E insertCopy(E object) {
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        E copy = newInstance(clazz);
        try {
            for (Field field : fields(clazz)) {
                field.set(copy, field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        table(clazz).add(copy);
        return copy;
    }

    /** Reads the file into fresh tables; a missing file is created empty, as Realm does. */
    void load() {
        Map<Class<?>, List<RealmObject>> loaded = new LinkedHashMap<>();
        for (Class<?> clazz : configuration.getModelClasses()) {
            loaded.put(clazz, new CopyOnWriteArrayList<>());
        }
        if (!file.exists()) {
            tables = loaded;
            save();
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (!schemaOf(root.getJSONObject("schema")).equals(schema())) {
                if (!configuration.shouldDeleteRealmIfMigrationNeeded()) {
                    throw new RealmMigrationNeededException(file.getPath(),
                            "The schema in the file differs from the configuration's model classes");
                }
                tables = loaded;
                save();
                return;
            }
            for (Map.Entry<Class<?>, List<RealmObject>> entry : loaded.entrySet()) {
                JSONArray rows = root.optJSONArray(tableName(entry.getKey()));
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    entry.getValue().add(fromJson(entry.getKey(), rows.getJSONObject(i)));
                }
            }
        } catch (IOException | JSONException e) {
            throw new RealmFileException("Unable to read Realm file " + file.getPath(), e);
        }
        tables = loaded;
    }

    /** Writes all tables to a temporary file and renames it over the Realm file. */
    void save() {
        try {
            JSONObject root = new JSONObject();
            JSONObject schema = new JSONObject();
            root.put("schema", schema);
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                JSONArray columns = new JSONArray();
                for (Field field : fields(entry.getKey())) {
                    columns.put(field.getName());
                }
                schema.put(tableName(entry.getKey()), columns);
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue()) {
                    rows.put(toJson(object));
                }
                root.put(tableName(entry.getKey()), rows);
            }
            byte[] text = root.toString().getBytes(StandardCharsets.UTF_8);
            int size = Math.max(PAGE_SIZE, (text.length + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE);
            byte[] page = Arrays.copyOf(text, size);
            Arrays.fill(page, text.length, size, (byte) ' ');
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(page);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot replace " + file.getPath());
            }
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new RealmFileException("Unable to write Realm file " + file.getPath(), e);
        }
    }

    private Map<String, Set<String>> schema() {
        Map<String, Set<String>> schema = new HashMap<>();
        for (Class<?> clazz : configuration.getModelClasses()) {
            Set<String> columns = new LinkedHashSet<>();
            for (Field field : fields(clazz)) {
                columns.add(field.getName());
            }
            schema.put(tableName(clazz), columns);
        }
        return schema;
    }

    private static Map<String, Set<String>> schemaOf(JSONObject json) throws JSONException {
        Map<String, Set<String>> schema = new HashMap<>();
        JSONArray names = json.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONArray columns = json.getJSONArray(names.getString(i));
            Set<String> set = new LinkedHashSet<>();
            for (int j = 0; j < columns.length(); j++) {
                set.add(columns.getString(j));
            }
            schema.put(names.getString(i), set);
        }
        return schema;
    }

    private static JSONObject toJson(Object object) throws JSONException, IllegalAccessException {
        JSONObject row = new JSONObject();
        for (Field field : fields(object.getClass())) {
            Object value = field.get(object);
            row.put(field.getName(), value == null ? JSONObject.NULL : value);
        }
        return row;
    }

    private static RealmObject fromJson(Class<?> clazz, JSONObject row) throws JSONException {
        RealmObject object = (RealmObject) newInstance(clazz);
        try {
            for (Field field : fields(clazz)) {
                if (!row.has(field.getName()) || row.isNull(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                String name = field.getName();
                if (type == int.class || type == Integer.class) {
                    field.set(object, row.getInt(name));
                } else if (type == long.class || type == Long.class) {
                    field.set(object, row.getLong(name));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(object, row.getBoolean(name));
                } else if (type == double.class || type == Double.class) {
                    field.set(object, row.getDouble(name));
                } else {
                    // Any column type other than int, long, boolean or double is read back here as
                    // a JSON string. Realm, by contrast, also stores float, short, byte, Date and
                    // byte[] columns in their own types.
                    field.set(object, row.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = fieldsByClass.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            fieldsByClass.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in class " + clazz.getSimpleName());
    }

    private static String tableName(Class<?> clazz) {
        RealmClass realmClass = clazz.getAnnotation(RealmClass.class);
        return realmClass != null && !realmClass.name().isEmpty() ? realmClass.name() : clazz.getSimpleName();
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A model class needs a public no-argument constructor: " + clazz.getName(), e);
        }
    }
}
