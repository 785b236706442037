package com.quadalin.osgi.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * <code>Installation</code> is a copy of the host installation that the build assembles, in which the tests
 * start the launchers' mains in child JVMs (the mains call System.exit).
 */
public class Installation {

    /**
     * <code>root</code> the installation folder.
     */
    public final File root;

    /**
     * <code>userHome</code> the user.home of the started JVMs.
     */
    public final File userHome;

    /**
     * <code>output</code> what the last start printed, stdout and stderr together.
     */
    public String output;

    /**
     * Copies the assembled installation into the given folder.
     *
     * @param folder temporary folder to hold the copy and the user home.
     * @param name folder name of the copy.
     * @throws IOException if copying fails.
     */
    public Installation(File folder, String name) throws IOException {
        root = new File(folder, name);
        userHome = new File(folder, "home");
        Path from = new File(System.getProperty("installation")).toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, root.toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Gives the path of a file of the installation, or of this build's test classes for "test-classes".
     *
     * @param relativePath path within the installation.
     * @return absolute path.
     */
    public String path(String relativePath) {
        return "test-classes".equals(relativePath) ? System.getProperty("test.classes") : new File(root, relativePath).getPath();
    }

    /**
     * Starts a main in a child JVM with the installation as working folder, and waits for it.
     *
     * @param classPath installation-relative class path entries.
     * @param options JVM options, such as -D properties.
     * @param mainAndArgs main class name followed by its arguments.
     * @return the exit code.
     * @throws Exception if the JVM can not be started or does not end within a minute.
     */
    public int start(List<String> classPath, List<String> options, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-Duser.home=" + userHome));
        command.addAll(options);
        List<String> paths = new ArrayList<>();
        classPath.forEach(entry -> paths.add(path(entry)));
        command.add("-cp");
        command.add(String.join(File.pathSeparator, paths));
        command.addAll(Arrays.asList(mainAndArgs));
        File printed = new File(userHome.getParentFile(), "output.txt");
        Process process = new ProcessBuilder(command).directory(root).redirectErrorStream(true).redirectOutput(printed)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        output = Files.readString(printed.toPath(), StandardCharsets.UTF_8);
        System.out.println(output);
        if (!ended) {
            throw new AssertionError("JVM did not end: " + command);
        }
        return process.exitValue();
    }
}
