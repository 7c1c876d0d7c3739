package zaldetra.db;

/**
 * Base class of the models kept in a JsonDao file. Jackson reads and writes their public and
 * {@code @JsonProperty} fields.
 */
public abstract class JsonModel {
}
