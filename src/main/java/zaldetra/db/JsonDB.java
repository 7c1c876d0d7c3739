/*
 * Helpers for JSON storage: a file name for each type and a factory for a JsonDao over a path.
 */
package zaldetra.db;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.File;

public final class JsonDB {

    private JsonDB() {
    }

    /** "<@JsonTypeName>.json", or the lower-case simple class name + ".json" without the annotation. */
    public static String getFileName(Class<?> type) {
        JsonTypeName name = type.getAnnotation(JsonTypeName.class);
        return (name != null ? name.value() : type.getSimpleName().toLowerCase()) + ".json";
    }

    public static <T> JsonDao<T> createDao(Class<T> type, String filePath) {
        // Each call builds a new dao with its own cached records.
        return new JsonDao<>(type, new File(filePath));
    }
}
