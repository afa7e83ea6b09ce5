/*
 * Serialization contract: turns objects into a string and a string back into the requested class.
 */
package es.prilevel.tv.model.serialization;

public interface IJsonSerializer {
    String SerializeToString(Object obj);

    <T> T DeserializeFromString(String text, Class<T> type);
}
