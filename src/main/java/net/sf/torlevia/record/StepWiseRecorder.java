package net.sf.torlevia.record;

/**
 * The recorder of the Java controller mode: callers give it steps already in Java form
 * (JavaFormat), which it appends to the recorded script file like Recorder does.
 */
public class StepWiseRecorder extends Recorder {

    public StepWiseRecorder(String filePath, String arFilePath) {
        super(filePath, arFilePath);
    }
}
