package zaldetra.db;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * The application's single Jackson ObjectMapper. Unknown properties are ignored.
 */
public final class JsonMapper {

    private static final JsonMapper INSTANCE = new JsonMapper();

    final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonMapper() {
    }

    public static JsonMapper getInstance() {
        return INSTANCE;
    }

    public <T> T readObject(File file, Class<T> type) throws IOException {
        return mapper.readValue(file, type);
    }

    /** Writes the value as indented JSON, creating the parent folders. */
    public void writeObject(File file, Object value) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, value);
    }

    /** Reads the value at the parser's current token (used by custom deserializers). */
    public <T> T deserialize(JsonParser parser, TypeReference<T> type) throws IOException {
        return mapper.readValue(parser, type);
    }
}
