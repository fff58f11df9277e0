/*
 * Finds a pending server update zip in the last-update folder beside the running jar, writes a
 * Windows batch script that can restart the server with its current JVM arguments, and starts
 * updater.jar as a separate Java process before halting this JVM. scheduleUpdateAndHalt validates
 * the zip, writes the relaunch script and hands the launch to a background thread. That thread
 * waits HALT_DELAY_MS, starts the updater and then halts. Every location comes from
 * getAppDirectory: the folder of the detected application jar, or else the working directory.
 * Failures are recorded through InstalledUpdateState.writePhase and returned as messages rather
 * than thrown.
 */
package com.pelralio.suite.store.services.impl;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Utilitaire de lancement de l'installateur (updater.jar).
 *
 * <p>Flux :
 * <ol>
 *   <li>Vérifier {@link #isPendingUpdate()}</li>
 *   <li>{@link #launchUpdaterAndExit()} — l'updater reçoit le PID du serveur</li>
 * </ol>
 *
 * <p>Le dossier {@code last-update/} doit partager le répertoire de l'application.
 */
public final class UpdaterManager {

	private static final String UPDATER_JAR = "updater.jar";
	public static final String UPDATE_DIR_NAME = "last-update";
	private static final String UPDATER_LOG = "updater-stdout.log";
	private static final String RELAUNCH_SCRIPT = "relaunch-app.bat";
	/** Délai avant le lancement de l'assistant et l'arrêt du serveur. */
	private static final long HALT_DELAY_MS = 1_200L;

	private UpdaterManager() {
		// utilitaire statique
	}

	/**
	 * True when findPendingUpdateZip finds at least one .zip file in the update folder.
	 */
	public static boolean isPendingUpdate() {
		return findPendingUpdateZip().isPresent();
	}

	/** Programme l'installation de la mise à jour en attente puis patiente jusqu'à l'arrêt. */
	public static void launchUpdaterAndExit() {
		// Nothing happens when no zip is pending; otherwise the newest zip is scheduled with an
		// empty version label.
		Optional<Path> updateZip = findPendingUpdateZip();
		if (updateZip.isEmpty()) {
			return;
		}
		String error = scheduleUpdateAndHalt(updateZip.get(), "");
		if (error == null) {
			// Blocks the caller for 6,200 ms (1,200 + 5,000), longer than the exit thread's delay,
			// so the halt normally happens while this thread is still sleeping.
			try {
				Thread.sleep(HALT_DELAY_MS + 5_000L);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * @return {@code null} si l'arrêt est programmé, sinon un message d'erreur.
	 */
	public static String scheduleUpdateAndHalt(Path zipPath, String shortVersion) {
		// All checks run before anything is written. A missing zip, a non-.zip name, an
		// undetectable server jar or a missing updater.jar only records a failed phase.
		String problem = validateLaunch(zipPath);
		if (problem != null) {
			InstalledUpdateState.writePhase(getAppDirectory(), "failed", problem);
			return problem;
		}

		Path appDir = getAppDirectory();
		try {
			// The script is rewritten on every schedule so it carries the current jar path and JVM
			// arguments; launchUpdater only writes one when the file is missing.
			writeRelaunchScript(appDir, getCurrentApplicationJar());
		} catch (IOException e) {
			String message = "Impossible d'écrire le script de relance : " + e.getMessage();
			InstalledUpdateState.writePhase(appDir, "failed", message);
			return message;
		}

		InstalledUpdateState.writePhase(appDir, "launching",
				"Arrêt du serveur pour installer " + shortVersion);
		// Non-daemon so the JVM cannot end on its own before this thread has started the updater
		// and called halt.
		Thread exitThread = new Thread(() -> runUpdaterThenHalt(zipPath, shortVersion), "duka-updater-exit");
		exitThread.setDaemon(false);
		exitThread.start();
		// Null means success to the caller; the actual launch and halt happen later on the exit
		// thread.
		return null;
	}

	private static void runUpdaterThenHalt(Path zipPath, String shortVersion) {
		try {
			// Gives the calling thread HALT_DELAY_MS to finish before the updater is started and
			// the JVM stops.
			Thread.sleep(HALT_DELAY_MS);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		// If the updater cannot be started, the server keeps running and a failed phase is
		// recorded instead.
		if (!launchUpdater(zipPath, shortVersion)) {
			InstalledUpdateState.writePhase(getAppDirectory(), "failed",
					"L'assistant de mise à jour n'a pas pu être démarré.");
			return;
		}
		// halt ends the JVM immediately, without running shutdown hooks.
		Runtime.getRuntime().halt(0);
	}

	public static boolean launchUpdater() {
		Optional<Path> updateZip = findPendingUpdateZip();
		// The filter both launches the updater and keeps the path only when the launch succeeded,
		// so the result is true only if a zip existed and the process started.
		return updateZip.filter(path -> launchUpdater(path, "")).isPresent();
	}

	public static boolean launchUpdater(Path updateZip, String shortVersion) {
		try {
			Path appDir = getAppDirectory();
			Path currentJar = getCurrentApplicationJar();
			Path updaterJar = resolveUpdaterJar(appDir);

			// Any missing piece returns false before a process is spawned.
			if (currentJar == null || updaterJar == null || updateZip == null || !Files.isRegularFile(updateZip)) {
				return false;
			}

			Path relaunchScript = appDir.resolve(RELAUNCH_SCRIPT);
			// An existing script is reused as is; one is written here only when
			// scheduleUpdateAndHalt has not already produced it.
			if (!Files.isRegularFile(relaunchScript)) {
				writeRelaunchScript(appDir, currentJar);
			}

			Path javaExecutable = resolveJavaExecutable();
			// This JVM's process id is handed to the updater so it can identify the server
			// process.
			long serverPid = ProcessHandle.current().pid();

			// The updater receives positional arguments in this order: server PID, server jar,
			// update zip, trimmed version label (empty when null), relaunch script.
			List<String> command = new ArrayList<>();
			command.add(javaExecutable.toString());
			command.add("--enable-preview");
			command.add("-jar");
			command.add(updaterJar.toAbsolutePath().toString());
			command.add(Long.toString(serverPid));
			command.add(currentJar.toAbsolutePath().toString());
			command.add(updateZip.toAbsolutePath().toString());
			command.add(shortVersion == null ? "" : shortVersion.trim());
			command.add(relaunchScript.toAbsolutePath().toString());

			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// Runs from the app directory with stdout and stderr merged into updater-stdout.log;
			// the returned Process is not kept, so the updater runs on independently.
			processBuilder.directory(appDir.toFile());
			processBuilder.redirectOutput(appDir.resolve(UPDATER_LOG).toFile());
			processBuilder.redirectErrorStream(true);
			processBuilder.start();
			return true;
		} catch (Exception e) {
			System.err.println("[UpdaterManager] Erreur lors du lancement de " + UPDATER_JAR);
			e.printStackTrace();
			return false;
		}
	}

	static String validateLaunch(Path zipPath) {
		if (zipPath == null || !Files.isRegularFile(zipPath)) {
			return "Le fichier ZIP de mise à jour serveur est introuvable.";
		}
		// The extension check ignores case, so UPDATE.ZIP passes.
		String fileName = zipPath.getFileName().toString().toLowerCase(Locale.ROOT);
		if (!fileName.endsWith(".zip")) {
			return "La mise à jour serveur doit être un fichier .zip.";
		}
		if (getCurrentApplicationJar() == null) {
			return "Impossible de trouver le JAR du serveur à remplacer. Lancez l'application avec java -jar.";
		}
		if (resolveUpdaterJar(getAppDirectory()) == null) {
			return "updater.jar est introuvable à côté du serveur.";
		}
		return null;
	}

	public static Path getPendingUpdateDirectory() {
		return getAppDirectory().resolve(UPDATE_DIR_NAME);
	}

	/**
	 * Falls back to the absolute working directory when no jar can be located, for example when
	 * running from a class folder.
	 */
	public static Path getAppDirectory() {
		Path appJar = getCurrentApplicationJar();
		if (appJar != null && appJar.getParent() != null) {
			return appJar.getParent();
		}
		return Paths.get("").toAbsolutePath().normalize();
	}

	public static Optional<Path> findPendingUpdateZip() {
		Path updateDirectory = getAppDirectory().resolve(UPDATE_DIR_NAME);
		if (!Files.isDirectory(updateDirectory)) {
			return Optional.empty();
		}

		try (Stream<Path> stream = Files.list(updateDirectory)) {
			// Picks the zip with the latest modification time; a file whose time cannot be read
			// ranks lowest through Long.MIN_VALUE.
			return stream
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
					.max(Comparator.comparingLong(UpdaterManager::getLastModifiedSafe));
		} catch (IOException e) {
			// A listing failure is treated the same as having no update.
			return Optional.empty();
		}
	}

	/**
	 * Tries three sources in order: this class's code source, the sun.java.command property, then
	 * java.class.path when it has exactly one entry. Returns null if none yields an existing .jar
	 * other than updater.jar.
	 */
	public static Path getCurrentApplicationJar() {
		Path fromCode = extractJarPathFromLocation(codeSourceLocation());
		if (isExistingJar(fromCode)) {
			return fromCode;
		}

		Path fromSun = extractJarPathFromLocation(System.getProperty("sun.java.command", ""));
		if (isExistingJar(fromSun)) {
			return fromSun;
		}

		String classPath = System.getProperty("java.class.path", "");
		String[] entries = classPath.split(Pattern.quote(File.pathSeparator));
		// A multi-entry class path is skipped because no single entry can be taken as the
		// application jar.
		if (entries.length == 1) {
			Path fromClassPath = extractJarPathFromLocation(entries[0]);
			if (isExistingJar(fromClassPath)) {
				return fromClassPath;
			}
		}

		return null;
	}

	/**
	 * Returns an empty string when there is no code source or a runtime error occurs, which
	 * extractJarPathFromLocation turns into null.
	 */
	static String codeSourceLocation() {
		try {
			CodeSource codeSource = UpdaterManager.class.getProtectionDomain().getCodeSource();
			if (codeSource == null || codeSource.getLocation() == null) {
				return "";
			}
			return codeSource.getLocation().toString();
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Turns a URL or command-line string into an absolute jar path, or null. For example,
	 * jar:file:/C:/app/x.jar!/BOOT-INF/classes!/ is cut at the first '!' to file:/C:/app/x.jar,
	 * then read as C:\app\x.jar.
	 */
	static Path extractJarPathFromLocation(String location) {
		if (location == null || location.isBlank()) {
			return null;
		}

		String raw = location.trim();

		try {
			if (raw.startsWith("jar:") || raw.startsWith("file:")) {
				// Spaces are encoded as %20 because URI.create rejects raw spaces.
				URI uri = URI.create(raw.contains(" ") ? raw.replace(" ", "%20") : raw);
				if ("jar".equalsIgnoreCase(uri.getScheme())) {
					String ssp = uri.getRawSchemeSpecificPart();
					int bang = ssp.indexOf('!');
					if (bang >= 0) {
						ssp = ssp.substring(0, bang);
					}
					// A nested: prefix is rewritten to file: so the jar location can be read as a
					// file URI.
					uri = URI.create(ssp.startsWith("nested:") ? "file:" + ssp.substring("nested:".length()) : ssp);
				}
				if ("file".equalsIgnoreCase(uri.getScheme())) {
					return Paths.get(uri).toAbsolutePath().normalize();
				}
			}
		} catch (IllegalArgumentException ignored) {
			// fall through to manual parsing
		}

		// Manual parsing handles plain paths and strings URI parsing could not read. For a command
		// such as C:\app\x.jar --port 8080, it keeps the text up to the first space, giving
		// C:\app\x.jar.
		String path = raw;
		int bang = path.indexOf('!');
		if (bang >= 0) {
			path = path.substring(0, bang);
		}
		path = path.replace("jar:nested:", "").replace("jar:file:", "").replace("file:", "");
		// Drops the slash in front of a drive letter, so /C:/app/x.jar becomes C:/app/x.jar.
		if (path.startsWith("/") && path.length() >= 3 && Character.isLetter(path.charAt(1)) && path.charAt(2) == ':') {
			path = path.substring(1);
		}
		path = path.replace("%20", " ").trim();
		if (path.startsWith("\"")) {
			int endQuote = path.indexOf('"', 1);
			if (endQuote > 1) {
				path = path.substring(1, endQuote);
			}
		}
		int firstSpace = path.indexOf(' ');
		if (firstSpace > 0) {
			path = path.substring(0, firstSpace);
		}
		while (path.endsWith("/") || path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}
		// Anything not ending in .jar, such as a main class name, yields null.
		if (!path.toLowerCase(Locale.ROOT).endsWith(".jar")) {
			return null;
		}
		try {
			return Paths.get(path).toAbsolutePath().normalize();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Looks first for updater.jar beside the app, then in an updater subfolder.
	 */
	static Path resolveUpdaterJar(Path appDir) {
		if (appDir == null) {
			return null;
		}

		Path inAppDir = appDir.resolve(UPDATER_JAR);
		if (Files.isRegularFile(inAppDir)) {
			return inAppDir;
		}

		Path inUpdaterFolder = appDir.resolve("updater").resolve(UPDATER_JAR);
		if (Files.isRegularFile(inUpdaterFolder)) {
			return inUpdaterFolder;
		}

		return null;
	}

	/**
	 * Builds a CRLF batch file that changes to the app directory and runs the same Java binary
	 * with this JVM's non-blank input arguments, minus agents, followed by -jar and the app jar.
	 */
	static void writeRelaunchScript(Path appDir, Path appJar) throws IOException {
		Path javaExecutable = resolveJavaExecutable();
		StringBuilder script = new StringBuilder();
		script.append("@echo off\r\n");
		script.append("cd /d ").append(quote(appDir.toAbsolutePath().toString())).append("\r\n");
		script.append(quote(javaExecutable.toAbsolutePath().toString()));
		for (String jvmArgument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (jvmArgument == null || jvmArgument.isBlank()) {
				continue;
			}
			// -agentlib and -javaagent arguments are not carried into the relaunch command.
			if (jvmArgument.startsWith("-agentlib") || jvmArgument.startsWith("-javaagent")) {
				continue;
			}
			script.append(' ').append(quote(jvmArgument));
		}
		script.append(" -jar ").append(quote(appJar.toAbsolutePath().toString())).append("\r\n");
		Files.writeString(appDir.resolve(RELAUNCH_SCRIPT), script.toString(), StandardCharsets.UTF_8);
	}

	private static boolean isExistingJar(Path path) {
		return path != null
				&& Files.isRegularFile(path)
				&& path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
				&& !UPDATER_JAR.equalsIgnoreCase(path.getFileName().toString());
	}

	/**
	 * Wraps the value in double quotes and doubles any inner quote, so a"b becomes "a""b".
	 */
	private static String quote(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Uses java.home/bin/java (java.exe on Windows) when that file exists; otherwise returns a
	 * bare java or java.exe for the operating system to find on its search path.
	 */
	private static Path resolveJavaExecutable() {
		String javaHome = System.getProperty("java.home");
		if (javaHome != null && !javaHome.isBlank()) {
			Path javaBinary = Paths.get(javaHome, "bin", isWindows() ? "java.exe" : "java");
			if (Files.exists(javaBinary)) {
				return javaBinary;
			}
			return Paths.get(isWindows() ? "java.exe" : "java");
		}
		return Paths.get(isWindows() ? "java.exe" : "java");
	}

	private static boolean isWindows() {
		// Any os.name containing "win", in any case, counts as Windows.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	private static long getLastModifiedSafe(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException e) {
			return Long.MIN_VALUE;
		}
	}
}
