// The example: it does the host platform's part for one operation. It reads a case file (JSON), seeds the
// stand-in's store, runs the operation's plug-ins and validators over the case's bills in the host's order,
// and prints what came of it as one JSON document.
package example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Static-only runner: run does all the work, and main only wraps it with file input and printed
 * output.
 */
public final class OperationRunner {

    /**
     * This text form is used both to read date-shaped strings in value and to print Date fields in
     * toJson, so a date read from a case prints back in the same form.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Only strings of exactly this shape become dates; any other text, including a date with no
     * time part, stays a String.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    /**
     * JSON numbers matching this (an optional minus, then digits only) become Long; anything with
     * a fraction or exponent, such as 2.50 or 1e3, becomes BigDecimal.
     */
    private static final Pattern WHOLE = Pattern.compile("-?\\d+");
    /** Operation key -> the field that the operation itself sets on its bills, and the value. */
    private static final Map<String, String[]> STATE_CHANGES = Map.of(
            "submit", new String[]{"status", "B"}, "audit", new String[]{"status", "C"},
            "unaudit", new String[]{"status", "A"}, "enable", new String[]{"enable", "1"},
            "disable", new String[]{"enable", "0"});

    private OperationRunner() {
    }

    /**
     * Expects the case file path as the first argument. The printout keeps null members such as a
     * null failure, leaves characters like < and = unescaped, and is indented.
     */
    public static void main(String[] args) throws IOException {
        JsonObject result = run(Files.readString(Path.of(args[0])));
        System.out.println(new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create()
                .toJson(result));
    }

    /** Runs the case and gives {"errors", "failure", "entities", "store"}. */
    public static JsonObject run(String caseJson) {
        // The case must be a JSON object. user, entity and data are read before the try, so a
        // missing one makes run throw; a missing plugins or operation throws inside it and becomes
        // the failure text; store is optional.
        JsonObject kase = JsonParser.parseString(caseJson).getAsJsonObject();
        // Clears rows left by an earlier run in the same JVM, so each case starts from its own
        // seeds only.
        DataStore.clear();
        RequestContext.getOrCreate().setCurrUserId(kase.get("user").getAsLong());
        JsonObject seeds = kase.has("store") ? kase.getAsJsonObject("store") : new JsonObject();
        // Each key under store names an entity, and its array is saved as rows of that entity.
        for (String entityName : seeds.keySet()) {
            DataStore.save(rows(entityName, seeds.getAsJsonArray(entityName)).toArray(new DynamicObject[0]));
        }
        // References are resolved only after every seed table is saved, so a row may point at an
        // entity seeded under a later key.
        DataStore.tables().values().forEach(rows -> rows.forEach(OperationRunner::resolve));
        String entityName = kase.get("entity").getAsString();
        List<DynamicObject> bills = rows(entityName, kase.getAsJsonArray("data"));
        // Bills are resolved against the store but not saved; only the operation's write step
        // stores them.
        bills.forEach(OperationRunner::resolve);

        // Collects validator errors and plug-in errors. execute adds to it even when it throws, so
        // a failed run still reports the errors found before the failure.
        List<ValidationErrorInfo> errors = new ArrayList<>();
        String failure = null;
        try {
            execute(kase.getAsJsonArray("plugins"), entityName, kase.get("operation").getAsString(), bills, errors);
        } catch (Exception e) {
            // An exception from loading or running plug-ins is reported as text instead of thrown;
            // one without a message falls back to toString, which gives its class name.
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
        }

        JsonObject result = new JsonObject();
        JsonArray errorsJson = new JsonArray();
        for (ValidationErrorInfo error : errors) {
            JsonObject errorJson = new JsonObject();
            // The error's primary key goes through toJson, so a Long id stays a JSON number.
            errorJson.add("pk", toJson(error.getPkValue()));
            errorJson.addProperty("message", error.getMessage());
            errorsJson.add(errorJson);
        }
        result.add("errors", errorsJson);
        result.addProperty("failure", failure);
        // Prints the bills as they are after the operation, including any state field it set.
        result.add("entities", toJson(bills));
        JsonObject store = new JsonObject();
        // The store is printed after execute, so it shows whatever the operation's save or delete
        // calls left in it.
        DataStore.tables().forEach((name, rows) -> store.add(name, toJson(rows)));
        result.add("store", store);
        return result;
    }

    /**
     * Runs the phases in order: load plug-ins, prepare properties, add validators, validate,
     * before-transaction, begin-transaction, write, after-transaction.
     */
    private static void execute(JsonArray pluginNames, String entityName, String operation, List<DynamicObject> bills,
            List<ValidationErrorInfo> errors) throws ReflectiveOperationException {
        // All plug-ins share this one OperationResult, and the finally block copies its errors
        // into the caller's list.
        OperationResult operationResult = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (JsonElement name : pluginNames) {
            // Each name is loaded by reflection through its no-argument constructor and cast to
            // AbstractOperationServicePlugIn. A bad name or a class of another type throws before
            // any phase runs.
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.getAsString())
                    .getDeclaredConstructor().newInstance();
            plugin.setOperationResult(operationResult);
            plugins.add(plugin);
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            // Every plug-in gets the same args object, so the validators that all plug-ins add
            // collect in one list, in plug-in order.
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugins.forEach(plugin -> plugin.onAddValidators(addValidators));

            // The index given to each ExtendedDataEntity is the bill's list position, which is how
            // a validator error is traced back to its bill below.
            ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(bills.get(i), i);
            }
            // Holds the positions of bills with at least one error; because it is a set, several
            // errors on one bill count once.
            Set<Integer> refused = new HashSet<>();
            // Every validator sees every bill, including bills an earlier validator already
            // refused, so one bill can collect errors from several validators.
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.setDataEntities(extended);
                validator.setOperateKey(operation);
                validator.validate();
                for (ValidationErrorInfo error : validator.getErrors()) {
                    errors.add(error);
                    refused.add(error.getDataEntityIndex());
                }
            }
            // Bills with no errors go on in their original order; for example, three bills with an
            // error on position 1 leave positions 0 and 2.
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < bills.size(); i++) {
                if (!refused.contains(i)) {
                    passed.add(bills.get(i));
                }
            }

            // The first plug-in that cancels stops the run: later plug-ins are not called and
            // nothing is written, but the finally block still collects the OperationResult errors.
            BeforeOperationArgs before = new BeforeOperationArgs(passed.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return;
                }
            }
            // The write step uses what the begin args hold after all plug-ins have run.
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operation, before.getDataEntities());
            plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
            DynamicObject[] left = begin.getDataEntities();
            // For an operation listed in STATE_CHANGES, each remaining bill gets the field set
            // before saving; for example, audit sets status to C.
            String[] stateChange = STATE_CHANGES.get(operation);
            if (stateChange != null) {
                for (DynamicObject bill : left) {
                    bill.set(stateChange[0], stateChange[1]);
                }
            }
            // Save and every state-changing operation write through SaveServiceHelper, and delete
            // removes by primary key. Any other key writes nothing but still runs the after phase.
            if ("save".equals(operation) || stateChange != null) {
                SaveServiceHelper.save(left);
            } else if ("delete".equals(operation)) {
                Object[] pks = new Object[left.length];
                for (int i = 0; i < left.length; i++) {
                    pks[i] = left[i].getPkValue();
                }
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entityName), pks);
            }
            AfterOperationArgs after = new AfterOperationArgs(left);
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
        } finally {
            // Runs on normal end, on cancel and on exception, so errors that plug-ins put in the
            // OperationResult are reported whenever the phases started.
            errors.addAll(operationResult.getAllErrorInfo());
        }
    }

    /** Rows of a case: an array is an entry collection, an object {"entity", "id"} a reference. */
    private static List<DynamicObject> rows(String entityName, JsonArray rowsJson) {
        // Each JSON object becomes one row of entityName, and each member is converted by value.
        List<DynamicObject> rows = new ArrayList<>();
        for (JsonElement rowJson : rowsJson) {
            DynamicObject row = new DynamicObject(entityName);
            for (Map.Entry<String, JsonElement> field : rowJson.getAsJsonObject().entrySet()) {
                row.set(field.getKey(), value(field.getKey(), field.getValue()));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The JSON kind decides the conversion; the member key is used only to name entry collections.
     */
    private static Object value(String key, JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            // An array becomes an entry collection whose rows take the member key as their entity
            // name.
            DynamicObjectCollection entries = new DynamicObjectCollection(key);
            entries.addAll(rows(key, json.getAsJsonArray()));
            return entries;
        }
        if (json.isJsonObject()) {
            // An object is a reference: only entity and id are read, and other members are
            // ignored. id goes through value, so 7 becomes a Long.
            JsonObject referenceJson = json.getAsJsonObject();
            DynamicObject reference = new DynamicObject(referenceJson.get("entity").getAsString());
            reference.set("id", value("id", referenceJson.get("id")));
            return reference;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // Quoted numbers stay text, because only unquoted JSON numbers pass isNumber: "5" stays
        // the String 5.
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // A whole number beyond long's range makes Long.valueOf throw NumberFormatException;
            // case rows are read before run's try, so run itself throws.
            return WHOLE.matcher(text).matches() ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        if (DATE.matcher(text).matches()) {
            try {
                // A new SimpleDateFormat is made per call because its instances keep mutable
                // parsing state. A ParseException is rethrown unchecked, with the text as its
                // message.
                return new SimpleDateFormat(DATE_FORMAT).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return text;
    }

    /** A reference carries the fields of the row that the store holds under its id. */
    private static void resolve(DynamicObject row) {
        // The entries are copied first, so the row.set calls inside the loop do not touch the
        // collection being iterated.
        for (Map.Entry<String, Object> field : new ArrayList<>(row.values().entrySet())) {
            Object value = field.getValue();
            // Entry rows are resolved recursively, so references inside entries are replaced too.
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(OperationRunner::resolve);
            } else if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                // When a row is stored under the reference's id in its entity, that whole row
                // replaces the bare reference; otherwise the reference keeps only its id.
                DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(reference.getPkValue(),
                        reference.getDataEntityType().getName(), "id");
                if (stored != null) {
                    row.set(field.getKey(), stored);
                }
            }
        }
    }

    /**
     * Each row prints as an object of its fields, and each value goes through toJson(Object).
     */
    private static JsonElement toJson(List<DynamicObject> rows) {
        JsonArray array = new JsonArray();
        for (DynamicObject row : rows) {
            JsonObject rowJson = new JsonObject();
            row.values().forEach((key, value) -> rowJson.add(key, toJson(value)));
            array.add(rowJson);
        }
        return array;
    }

    /** A reference prints as {"entity", "id"}, a date as "yyyy-MM-dd HH:mm:ss". */
    private static JsonElement toJson(Object value) {
        // An entry collection goes back through the list overload and prints as an array of row
        // objects.
        if (value instanceof DynamicObjectCollection) {
            return toJson((DynamicObjectCollection) value);
        }
        // Any DynamicObject field, even a resolved stored row, prints only its entity name and
        // primary key.
        if (value instanceof DynamicObject) {
            JsonObject reference = new JsonObject();
            reference.addProperty("entity", ((DynamicObject) value).getDataEntityType().getName());
            reference.add("id", toJson(((DynamicObject) value).getPkValue()));
            return reference;
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DATE_FORMAT).format((Date) value));
        }
        // Long and BigDecimal values print as JSON numbers.
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        // null prints as JSON null; Strings and any other type print as their toString text.
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
