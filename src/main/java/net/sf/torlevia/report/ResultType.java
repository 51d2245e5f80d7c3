package net.sf.torlevia.report;

/**
 * The result of a step as a device reports it.
 */
public enum ResultType {
    SUCCESS, FAILURE, ERROR, INFO;

    /**
     * The type named by the string, ignoring case; INFO when the name is null or unknown.
     */
    public static ResultType getType(String type) {
        if (type != null) {
            for (ResultType t : values()) {
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return INFO;
    }
}
