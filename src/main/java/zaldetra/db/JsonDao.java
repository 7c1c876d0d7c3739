package zaldetra.db;

import com.fasterxml.jackson.databind.JavaType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a JSON list of T in one file. The records are read once and then kept in memory, so
 * saving an instance that came from this dao (or was saved before) rewrites it in place instead
 * of adding a copy.
 */
public class JsonDao<T> {

    private final JavaType listType;
    private final File file;
    private List<T> records;

    JsonDao(Class<T> type, File file) {
        this.listType = JsonMapper.getInstance().mapper.getTypeFactory().constructCollectionType(List.class, type);
        this.file = file;
    }

    public synchronized List<T> all() throws IOException {
        return new ArrayList<>(records());
    }

    /** The first record, or null when there is none. */
    public synchronized T first() throws IOException {
        List<T> list = records();
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized void save(T record) throws IOException {
        add(record);
        write();
    }

    public synchronized void save(List<T> list) throws IOException {
        for (T record : list) {
            add(record);
        }
        write();
    }

    public synchronized void deleteAll() throws IOException {
        records = new ArrayList<>();
        write();
    }

    private void add(T record) throws IOException {
        for (T item : records()) {
            if (item == record) return;
        }
        records.add(record);
    }

    private List<T> records() throws IOException {
        if (records == null) {
            records = file.exists() ? JsonMapper.getInstance().mapper.readValue(file, listType) : new ArrayList<>();
        }
        return records;
    }

    private void write() throws IOException {
        JsonMapper.getInstance().writeObject(file, records);
    }
}
