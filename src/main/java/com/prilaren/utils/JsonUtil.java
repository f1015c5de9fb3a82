/*
 * Wraps one shared Jackson ObjectMapper for parsing and writing JSON. readValue and
 * writeValueAsString propagate exceptions. fromJson, parseList and toJson catch them, print the
 * trace and return null. parseArray is parseList with a plain List.
 */
package com.prilaren.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class JsonUtil {

    /**
     * Unknown JSON properties are skipped instead of failing, so fields in the input that the
     * target class lacks do not break parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(String json, Class<T> clz) throws IOException {
        return MAPPER.readValue(json, clz);
    }

    public static <T> T readValue(String json, TypeReference<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    /**
     * A null result can mean either a parse failure or the JSON literal null.
     */
    public static <T> T fromJson(String json, Class<T> clz) {
        try {
            return readValue(json, clz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> List<T> parseArray(String json, Class<T> clz) {
        // Example: parseArray(json, Option.class) yields a List of Option objects.
        return parseList(json, List.class, clz);
    }

    @SuppressWarnings("rawtypes")
    public static <T> List<T> parseList(String json, Class<? extends Collection> listClass, Class<T> clz) {
        try {
            // The collection type carries the element class, so items are built as clz rather than
            // generic maps.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(listClass, clz));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String writeValueAsString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    public static String toJson(Object value) {
        try {
            return writeValueAsString(value);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
