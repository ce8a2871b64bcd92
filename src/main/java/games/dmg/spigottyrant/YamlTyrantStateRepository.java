/*
 * Saves and loads PersistentState as YAML by walking record components through reflection, so the
 * file's layout follows the record declarations. write turns records and maps into ordered
 * string-keyed maps, empty Optionals into nulls, integers into numbers and other scalars into
 * their toString text. read reverses this using each component's generic type: it rebuilds records
 * through their canonical constructors and parses scalars with PARSERS. A scalar whose text form
 * its parser cannot turn back into an equal value breaks the round trip.
 */
package games.dmg.spigottyrant;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlTyrantStateRepository {
    /**
     * Maps each scalar type that read handles to its parser. The text each parser accepts is the
     * toString form write produces, and enum constants come back from their names.
     */
    private static final Map<Type, Function<String, Object>> PARSERS =
        Map.of(
            String.class, text -> text,
            UUID.class, UUID::fromString,
            Instant.class, Instant::parse,
            Duration.class, Duration::parse,
            GameLifecycle.class, GameLifecycle::valueOf,
            TyrantClass.class, TyrantClass::valueOf);

    private final Path file;

    public YamlTyrantStateRepository(Path file) {
        this.file = file;
    }

    public PersistentState load() throws IOException {
        // A missing file is the first-run case: a stopped game with no unspent choices and no
        // players.
        if (Files.notExists(this.file)) {
            return new PersistentState(GameState.fresh(GameLifecycle.STOPPED, 0), Map.of());
        }
        try {
            return (PersistentState) read(new Yaml().load(Files.readString(this.file)), PersistentState.class);
        } catch (RuntimeException | ReflectiveOperationException exception) {
            throw new IOException("Could not read " + this.file, exception);
        }
    }

    public void save(PersistentState state) throws IOException {
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps and lists as indented lines instead of inline brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The parent comes from the absolute path, so a bare file name still has a directory to
        // create. If that parent exists as a regular file, this throws an IOException.
        Files.createDirectories(this.file.toAbsolutePath().getParent());
        try {
            Files.writeString(this.file, new Yaml(options).dump(write(state)));
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not write " + this.file, exception);
        }
    }

    private static Object write(Object value) throws ReflectiveOperationException {
        // Components come in declaration order, and the LinkedHashMap keeps that order in the
        // file.
        if (value instanceof Record) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (RecordComponent component : value.getClass().getRecordComponents()) {
                values.put(component.getName(), write(component.getAccessor().invoke(value)));
            }
            return values;
        }
        // An empty Optional is written as YAML null, which read turns back into Optional.empty().
        if (value instanceof Optional<?> optional) {
            return optional.isEmpty() ? null : write(optional.orElseThrow());
        }
        // Keys are written as text, so the players' UUID keys become their string form, and read
        // parses them back with the map's key type.
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                values.put(entry.getKey().toString(), write(entry.getValue()));
            }
            return values;
        }
        // Sets and lists are both copied into an ArrayList so they dump as YAML sequences; their
        // elements are written as they are.
        if (value instanceof Collection<?> collection) {
            return new ArrayList<>(collection);
        }
        // Integers stay numbers so read can cast them back for the int components; UUIDs,
        // Instants, Durations and enums become text that PARSERS accepts.
        return value instanceof Integer ? value : value.toString();
    }

    private static Object read(Object value, Type type) throws ReflectiveOperationException {
        // Parameterized types such as Map<UUID, PlayerState> carry the argument types used for
        // Optional contents and map entries; plain classes give null and are their own raw type.
        Type[] arguments =
            type instanceof ParameterizedType parameterized ? parameterized.getActualTypeArguments() : null;
        Class<?> raw = (Class<?>) (arguments == null ? type : ((ParameterizedType) type).getRawType());
        // null marks an absent value. A present value is read with the Optional's type argument;
        // for example, UUID text inside Optional<UUID> becomes a UUID.
        if (raw == Optional.class) {
            return value == null ? Optional.empty() : Optional.of(read(value, arguments[0]));
        }
        // The value must be a YAML mapping keyed by component name. A key missing for a component
        // reads as null, which gives an empty Optional for an Optional component.
        if (raw.isRecord()) {
            RecordComponent[] components = raw.getRecordComponents();
            Object[] fields = new Object[components.length];
            Class<?>[] fieldTypes = new Class<?>[components.length];
            for (int index = 0; index < components.length; index++) {
                fields[index] =
                    read(((Map<?, ?>) value).get(components[index].getName()), components[index].getGenericType());
                fieldTypes[index] = components[index].getType();
            }
            // Looking up the constructor with the component classes in order finds the canonical
            // constructor.
            return raw.getDeclaredConstructor(fieldTypes).newInstance(fields);
        }
        if (raw == Map.class) {
            Map<Object, Object> values = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                values.put(read(entry.getKey(), arguments[0]), read(entry.getValue(), arguments[1]));
            }
            // Map.copyOf gives an immutable map and throws on null keys or values; load reports
            // that as an IOException.
            return Map.copyOf(values);
        }
        if (raw == Set.class || raw == List.class) {
            // Elements are kept as YAML loaded them, without parsing, which fits the String sets
            // and lists in the state. The copies are immutable and reject null elements.
            return raw == Set.class ? Set.copyOf((List<?>) value) : List.copyOf((List<?>) value);
        }
        // int components arrive from YAML as Integer. Any other type must be a PARSERS key stored
        // as a string; otherwise the cast or the missing parser throws.
        return raw == int.class ? (Integer) value : PARSERS.get(raw).apply((String) value);
    }
}
