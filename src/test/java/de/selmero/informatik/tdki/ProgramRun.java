/*
 * Launches a main class in a separate JVM in a chosen working directory, the way a user would from
 * the command line, and captures its exit code and both output streams as UTF-8 strings. Tests
 * first copy resources into that directory with place, then call run and read the three final
 * fields of the result. The example method resolves files under examples/ from the basedir system
 * property.
 */
package de.selmero.informatik.tdki;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs a class with a main in a fresh JVM, in a scratch working directory, as a user
 * would from the command line.
 */
public class ProgramRun {

    public final int exitCode;
    public final String out;
    public final String err;

    private ProgramRun(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /** The README's example ontology. */
    public static String example(String name) {
        // If basedir is unset, the path falls back to "." and so resolves against the test JVM's
        // own working directory.
        return new File(System.getProperty("basedir", "."), "examples/" + name).getAbsolutePath();
    }

    /** Copies a test resource to dir/relativePath. */
    public static Path place(Path dir, String resource, String relativePath) throws IOException {
        Path target = dir.resolve(relativePath);
        // Parent directories are created first so nested targets such as ontologies/elk/x.owl can
        // be written into an empty scratch folder.
        Files.createDirectories(target.getParent());
        try (InputStream in = ProgramRun.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public static ProgramRun run(Path workingDir, Class<?> mainClass, String... args)
            throws IOException, InterruptedException {
        // The child uses the running JVM's java binary and class path, so it sees the same
        // compiled main and test classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(Arrays.asList(args));
        // Output goes to temporary files rather than pipes, so a child that writes a lot cannot
        // stall on a full pipe while waitFor blocks here.
        File outFile = File.createTempFile("out", ".txt");
        File errFile = File.createTempFile("err", ".txt");
        Process process = new ProcessBuilder(command).directory(workingDir.toFile())
                .redirectOutput(outFile).redirectError(errFile).start();
        int exitCode = process.waitFor();
        String out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        String err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        outFile.delete();
        errFile.delete();
        return new ProgramRun(exitCode, out, err);
    }
}
