/*
 * Checks ScriptRunner.updateStep, which swaps a lost accessor for an alternate. The step already
 * in progress keeps its text, the step still to play gets the alternate, and the script file on
 * disk is rewritten with it.
 */
package net.sf.torlevia.rhino;

import static org.junit.Assert.assertEquals;

import in.co.torlevia.distributed.ScriptInfo;

import java.io.File;
import java.nio.file.Files;

import net.sf.torlevia.report.ResultType;

import org.junit.Test;

public class ScriptRunnerTest {

    @Test
    public void updateStepPutsTheAlternateInTheStepsToPlayAndTheScript() throws Exception {
        File script = File.createTempFile("autoheal", ".sah");
        script.deleteOnExit();
        String lost = "_button(\"Login\")";
        String alternate = "_button(\"Sign in\")";
        Files.writeString(script.toPath(), "_click(" + lost + ");\n_assertExists(" + lost + ");\n");
        ScriptRunner runner = new ScriptRunner(new ScriptInfo(script.getPath()), null, false);
        ScriptRunner.Step played = runner.addStep("_sahi._click(_sahi." + lost + ");", "INFO");
        ScriptRunner.Step toPlay = runner.addStep("_sahi._assertExists(_sahi." + lost + ");", "INFO");
        // Marking the first step in progress leaves it treated as already played when the accessor
        // is swapped.
        runner.markStepInProgress(played.getStepId(), ResultType.INFO, -1L);

        // The alternate comes first and the accessor it replaces second.
        runner.updateStep(alternate, lost);

        assertEquals("_sahi._click(_sahi." + lost + ");", played.getOrigStep());
        assertEquals("_sahi._assertExists(_sahi." + alternate + ");", toPlay.getOrigStep());
        // Every occurrence in the file is replaced, including the step that was already played.
        assertEquals("_click(" + alternate + ");\n_assertExists(" + alternate + ");\n",
                Files.readString(script.toPath()));
    }
}
