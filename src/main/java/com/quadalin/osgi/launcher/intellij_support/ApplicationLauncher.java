/*
 * Finds the class path file that IntelliJ IDEA generates for a run, either a plain list of paths
 * or a jar whose manifest carries a Class-Path, and relaunches the program in a fresh class loader
 * built from it. main searches the command line, then the JVM class path, for a matching argument.
 * buildClassPath turns the file into URLs and rewrites java.class.path to match. main then drops
 * some entries, loads the class named by the first argument and calls its main with the full
 * argument array.
 */
package com.quadalin.osgi.launcher.intellij_support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.CheckForNull;

/**
 * IntelliJ IDEA friendly launcher.
 */
@SuppressWarnings("unused")
public class ApplicationLauncher
{
    private static final String INTELLIJ_CLASSPATH_FILE_PATTERN = "classpath\\d+.tmp";
    private static final String INTELLIJ_CLASSPATH_FILE_PATTERN_JAR = "classpath\\d*.jar";
    private static final String JAVA_CLASS_PATH_PROPERTY = "java.class.path";
    private static final String JAVA_CLASS_PATH_SEPARATOR = System.getProperty("path.separator");

    public static void main( String[] commandLineArguments )
            throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, IOException,
            ClassNotFoundException, URISyntaxException
    {
        // Command-line arguments are searched first. The JVM class path is the fallback, covering
        // a launch where the generated file is itself on the class path.
        String classPathFile =
                getClassPathFilePath( commandLineArguments, INTELLIJ_CLASSPATH_FILE_PATTERN, INTELLIJ_CLASSPATH_FILE_PATTERN_JAR );
        if (classPathFile == null) {
            classPathFile =
                    getClassPathFilePath( System.getProperty( JAVA_CLASS_PATH_PROPERTY ).split( File.pathSeparator ),
                                          INTELLIJ_CLASSPATH_FILE_PATTERN, INTELLIJ_CLASSPATH_FILE_PATTERN_JAR );
        }
        if (classPathFile == null) {
            System.err.println( "IntelliJ IDEA generated class path file not found" );
            System.exit( -1 );
            return;
        }
        // Entries whose file name, the last path segment, contains any of these three strings are
        // removed through the iterator, so the new loader cannot see their classes.
        List<URL> classPathURLs = buildClassPath( classPathFile );
        Iterator<URL> iterator = classPathURLs.iterator();
        while (iterator.hasNext()) {
            URL url = iterator.next();
            String name = new File( url.getFile() ).getName();
            if (name.contains( "com.typesafe.akka" ) || name.contains( "org.scala" ) ||
                name.contains( "com.quadalin.esi" )) {
                iterator.remove();
            }
        }
        // Using null parent to avoid unintended classes loading
        ClassLoader urlClassLoader = new URLClassLoader( classPathURLs.toArray( new URL[classPathURLs.size()] ), null );
        // The first argument must name the class to launch; an empty argument array fails here
        // with ArrayIndexOutOfBoundsException.
        String mainClassName = commandLineArguments[ 0 ];

        Class frameworkLauncherMainClass = urlClassLoader.loadClass( mainClassName );
        // The context class loader is switched before main is invoked, so code in the launched
        // program that loads through it resolves against the new path.
        Thread.currentThread().setContextClassLoader( urlClassLoader );
        //noinspection unchecked
        Method main = frameworkLauncherMainClass.getMethod( "main", String[].class );
        main.invoke( null, new Object[] { commandLineArguments } );
    }

    /**
     * Returns the first argument containing a .tmp match, which stops the search, or else the last
     * argument containing a jar match, or null when none match. Example: with x/classpath.jar
     * followed by y/classpath7.tmp, the result is y/classpath7.tmp.
     */
    @CheckForNull
    public static String getClassPathFilePath( String[] args, String filePathPattern, String filePathPatternJar )
    {
        String classPathFilePath = null;
        for (String arg : args) {
            Scanner scanner = new Scanner( arg );
            String result = scanner.findInLine( filePathPattern );
            if (result != null) {
                classPathFilePath = arg;
                break;
            }
            // A failed findInLine leaves the scanner position unchanged, so this second search
            // also covers the whole argument.
            result = scanner.findInLine( filePathPatternJar );
            if (result != null) {
                classPathFilePath = arg;
            }
        }
        return classPathFilePath;
    }

    public static List<URL> buildClassPath( String classPathFile )
            throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
            URISyntaxException
    {
        if (classPathFile.endsWith( ".jar" )) {
            return getClasspathFromManifestInJarFile( classPathFile );
        }
        FileReader fr = new FileReader( classPathFile );
        List<URL> classPathURLs = new ArrayList<>();
        StringBuilder classPathBuilder = new StringBuilder();
        try (BufferedReader bfr = new BufferedReader( fr )) {
            // Each line becomes a file URL and is appended to the rebuilt class path with a
            // trailing separator. With lines /a/x.jar and /b/classes on a Unix-like system, the
            // property becomes /a/x.jar:/b/classes:.
            while (bfr.ready()) {
                String fileName = bfr.readLine();
                try {
                    classPathBuilder.append( fileName ).append( JAVA_CLASS_PATH_SEPARATOR );
                    classPathURLs.add( new File( fileName ).toURI().toURL() );
                }
                catch (NoSuchMethodError error) {
                    classPathURLs.add( new File( fileName ).toURL() );
                }
            }
        }
        finally {
            // This is set in finally, so an I/O failure mid-read still leaves java.class.path
            // holding the lines read so far.
            System.setProperty( JAVA_CLASS_PATH_PROPERTY, classPathBuilder.toString() );
        }
        return classPathURLs;
    }

    public static List<URL> getClasspathFromManifestInJarFile( String classPathFile )
            throws IOException, URISyntaxException
    {
        try (ZipFile zf = new ZipFile( classPathFile )) {
            ZipEntry entry = zf.getEntry( "META-INF/MANIFEST.MF" );
            if (entry != null) {
                String value =
                        new Manifest( zf.getInputStream( entry ) )
                                .getMainAttributes()
                                .getValue( "Class-Path" );
                StringBuilder classPathBuilder = new StringBuilder();
                // Class-Path is split on spaces and each token is parsed as a URI. new File(uri)
                // needs an absolute file: URI such as file:/a/x.jar and throws
                // IllegalArgumentException otherwise. The property gets the absolute file paths,
                // while the list keeps the URLs as written.
                StringTokenizer tokenizer = new StringTokenizer( value, " " );
                List<URL> classPathURLs = new ArrayList<>();
                while (tokenizer.hasMoreTokens()) {
                    String str = tokenizer.nextToken();
                    URI uri = new URI( str );
                    File file = new File( uri );
                    classPathBuilder.append( file.getAbsolutePath() ).append( JAVA_CLASS_PATH_SEPARATOR );
                    classPathURLs.add( uri.toURL() );
                }
                System.setProperty( JAVA_CLASS_PATH_PROPERTY, classPathBuilder.toString() );
                return classPathURLs;
            }
            else {
                throw new RuntimeException( "Can not find classpath in manifest from jar file " + classPathFile );
            }
        }
    }

}
