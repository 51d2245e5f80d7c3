/*
 * Carries one parsed device reply: its result type, return value, optional error message, log
 * parameters and the autoheal accessor fields. The shorter constructors fill the rest with null,
 * and only the log parameters and the variable string can change after construction. toString
 * rebuilds the reply in the __AND__-joined key__EQUALTO__value form that parseResult reads, but
 * omits the four autoheal fields.
 */
package in.co.torlevia.android;

public class StepResult {
    /**
     * Callers compare result types to these strings with equals, so case matters.
     */
    public static final String RESULTTYPE_SUCCESS = "SUCCESS";
    public static final String RESULTTYPE_FAILURE = "FAILURE";
    public static final String RESULTTYPE_ERROR = "ERROR";
    public static final String RESULTTYPE_INFO = "INFO";

    private String returnValue;
    private String errorMessage;
    private String resultType;
    private LogParams logParams;

    /**
     * Set only through setVariable and read only by toString as a variable token; parsed variables
     * go straight to the session instead.
     */
    private String variableKeyValue;
    private String elsAccessors_ah;
    private String elsAccessorsWdAttrs_ah;
    private String elNotFoundAccessor_ah;
    private String alternateElAccessor_ah;

    public StepResult(String resultType, String returnValue) {
        this(resultType, returnValue, null, null, null, null, null, null);
    }

    public StepResult(String resultType, String returnValue, LogParams logParams) {
        this(resultType, returnValue, logParams, null, null, null, null, null);
    }

    public StepResult(String resultType, String returnValue, String errorMessage) {
        this(resultType, returnValue, null, errorMessage, null, null, null, null);
    }

    public StepResult(String resultType, String returnValue, LogParams logParams,
                      String errorMessage, String elsAccessors_ah, String elsAccessorsWdAttrs_ah,
                      String elNotFoundAccessor_ah, String alternateElAccessor_ah) {
        this.returnValue = returnValue;
        this.errorMessage = errorMessage;
        this.resultType = resultType;
        this.logParams = logParams;
        this.elsAccessors_ah = elsAccessors_ah;
        this.elsAccessorsWdAttrs_ah = elsAccessorsWdAttrs_ah;
        this.elNotFoundAccessor_ah = elNotFoundAccessor_ah;
        this.alternateElAccessor_ah = alternateElAccessor_ah;
    }

    public String getElsAccessors_ah() {
        return elsAccessors_ah;
    }

    public String getElsAccessorsWdAttrs_ah() {
        return elsAccessorsWdAttrs_ah;
    }

    public String getElNotFoundAccessor_ah() {
        return elNotFoundAccessor_ah;
    }

    public String getAlternateElAccessor_ah() {
        return alternateElAccessor_ah;
    }

    public void setLogParams(LogParams logParams) {
        this.logParams = logParams;
    }

    public void setVariable(String keyValue) {
        variableKeyValue = keyValue;
    }

    public String getReturnValue() {
        return returnValue;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResultType() {
        return resultType;
    }

    public LogParams getLogParams() {
        return logParams;
    }

    /**
     * Example: type ERROR, return value __NORETURNVALUE__ and error text e give
     * resultType__EQUALTO__ERROR__AND__returnValue__EQUALTO____NORETURNVALUE____AND__errorMessage__EQUALTO__e;
     * a null return value prints as null.
     */
    public String toString() {
        String str = "resultType__EQUALTO__" + resultType + "__AND__returnValue__EQUALTO__"
                + returnValue;
        if (logParams != null) {
            str += "__AND__" + logParams.toString();
        }
        if (errorMessage != null) {
            str += "__AND__errorMessage__EQUALTO__" + errorMessage;
        }
        if (variableKeyValue != null) {
            str += "__AND__variable__EQUALTO__" + variableKeyValue;
        }
        return str;
    }
}
