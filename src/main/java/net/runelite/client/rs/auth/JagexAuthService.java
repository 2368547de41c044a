/*
 * Manages the user's Jagex account sessions and the characters under each one. loadFromStore
 * rebuilds the in-memory session list and the character map from the session store on the injected
 * executor. The login flow gets an id_token either from a desktop helper process or from an
 * Android login activity that reports over a loopback socket. That token is turned into a session,
 * its characters are fetched, and the session is saved. The sessions list and the accounts map are
 * shared state guarded by the object's monitor. Character switches are forwarded to the game
 * client on its client thread.
 */
package net.runelite.client.rs.auth;

import com.obsavan.runelitemobile.shim.JagexSessionMemory;
import com.google.gson.Gson;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.util.OSType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JagexAuthService
{
	private static final Logger log = LoggerFactory.getLogger(JagexAuthService.class);
	private final Client client;
	private final ClientThread clientThread;
	private final JagexAuthClient authClient;
	private final SessionStore sessionStore;
	private final Gson gson;
	private final ScheduledExecutorService executor;

	/**
	 * A session enters this list only after its characters have loaded, and accounts maps each
	 * session id to those characters; both are changed only under this object's lock.
	 */
	private final List<Session> sessions = new ArrayList<>();
	private final Map<String, Account[]> accounts = new HashMap<>();

	/** The URI scheme of the RuneLite Mobile Jagex-login activity. */
	private static final String ANDROID_AUTH_SCHEME = "runelite-jagexauth";
	/** How long the device waits for the Android login activity to report back. */
	private static final int ANDROID_AUTH_TIMEOUT_MS = 15 * 60_000;

	public CompletableFuture<Void> loadFromStore()
	{
		// The store is read outside the lock. Character fetching then runs inside it, and a
		// session whose characters fail to load is left out of memory but stays in the store.
		return CompletableFuture.runAsync(() ->
		{
			try
			{
				List<Session> load = sessionStore.load();
				synchronized (this)
				{
					sessions.clear();
					accounts.clear();

					for (Session session : load)
					{
						loadSession(session);
					}
				}
			}
			catch (Exception e)
			{
				// If the store load itself fails, the in-memory sessions are left untouched.
				log.error("Unable to load saved Jagex accounts", e);
			}
		}, executor);
	}

	public synchronized List<Session> getSessions()
	{
		// Returns a copy, so callers can iterate it without holding the lock.
		return new ArrayList<>(sessions);
	}

	public synchronized Account[] getAccounts(String sessionId)
	{
		// Null for a session id with no loaded characters.
		return accounts.get(sessionId);
	}

	public synchronized void removeSession(Session session)
	{
		// The store is saved from a copy first, and memory is updated only after that succeeds, so
		// a failed save leaves both unchanged.
		List<Session> newSessions = new ArrayList<>(sessions);
		if (!newSessions.remove(session))
		{
			return;
		}

		try
		{
			sessionStore.save(newSessions);
		}
		catch (IOException e)
		{
			log.error("Unable to remove Jagex account session for {}", session.getNickname(), e);
			return;
		}

		sessions.clear();
		sessions.addAll(newSessions);
		accounts.remove(session.getSessionId());
	}

	public void performJagexAuthFlow() throws IOException, InterruptedException
	{
		// Blocks until the helper exits or the Android activity reports back or times out.
		String tokenId = launchJagexAuth();

		handleJagexAuthCompletion(tokenId);
	}

	private String launchJagexAuth() throws IOException, InterruptedException
	{
		if (isAndroid())
		{
			// The bundled Jagex launcher binary isn't used on Android: a
			// RuneLite Mobile login activity reports the id_token back over a
			// one-time localhost socket instead.
			return launchAndroidJagexAuth();
		}

		URL resource = getJagexAuthURL();
		if (resource == null)
		{
			throw new RuntimeException("jagexauth not found");
		}

		Path tempFile;
		try (InputStream res = resource.openStream())
		{
			tempFile = Files.createTempFile("runelite_jagexauth", "");
			Files.copy(res, tempFile, StandardCopyOption.REPLACE_EXISTING);
		}

		tempFile.toFile().setExecutable(true);

		Process proc = new ProcessBuilder(tempFile.toAbsolutePath().toString(), "--prompt=login")
			.redirectErrorStream(true)
			.start();

		// The helper's output is scanned for lines of the form "id_token: <token>". Other lines
		// are skipped, and if several match, the last one wins.
		String accessToken = "";
		try (BufferedReader errReader = new BufferedReader(new InputStreamReader(proc.getInputStream())))
		{
			String line;
			while ((line = errReader.readLine()) != null)
			{
				String[] split = line.trim().split(" ");
				if (split.length <= 1)
				{
					continue;
				}

				if (split[0].equals("id_token:"))
				{
					accessToken = split[1];
				}
			}
		}

		// The helper is deleted first, so a login that returns no token leaves no copy behind.
		proc.waitFor();
		Files.delete(tempFile);

		if (accessToken.isBlank())
		{
			throw new RuntimeException("Login did not return an id token");
		}

		return accessToken;
	}

	private static boolean isAndroid()
	{
		// Either the runelite.android property set to true or an os.version starting with Android
		// marks the platform.
		return Boolean.getBoolean("runelite.android")
			|| System.getProperty("os.version", "").startsWith("Android");
	}

	/**
	 * Opens RuneLite Mobile's Jagex-login activity and returns the id_token it
	 * reports back. A per-flow secret and a loopback port are the pairing: only
	 * a connection sending the secret can deliver a token. The server socket
	 * opens before the launch, so the callback can't race it.
	 */
	private static String launchAndroidJagexAuth() throws IOException
	{
		// 16 random bytes, written as 32 lowercase hex characters, form the pairing secret.
		byte[] raw = new byte[16];
		new SecureRandom().nextBytes(raw);
		StringBuilder hex = new StringBuilder();
		for (byte b : raw)
		{
			hex.append(String.format("%02x", b));
		}
		String secret = hex.toString();

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			server.setSoTimeout(ANDROID_AUTH_TIMEOUT_MS);
			URI uri = URI.create(ANDROID_AUTH_SCHEME + "://login?port=" + server.getLocalPort()
				+ "&secret=" + secret);
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				log.info("Opening Android Jagex login activity");
				Desktop.getDesktop().browse(uri);
			}
			else
			{
				// Throwing here closes the server socket through try-with-resources before any
				// wait begins.
				throw new IOException("The Android launcher bridge (Desktop#browse) is not available");
			}

			while (true)
			{
				Socket accepted;
				try
				{
					accepted = server.accept();
				}
				catch (SocketTimeoutException e)
				{
					throw new IOException("Timed out waiting for the Jagex login to finish", e);
				}

				try (Socket socket = accepted)
				{
					// A connection that sends no line within 10 seconds raises a
					// SocketTimeoutException from readLine, which is not caught here and ends the
					// flow.
					socket.setSoTimeout(10_000);
					BufferedReader reader = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String line = reader.readLine();
					if (line == null)
					{
						continue;
					}
					// The expected line is "<secret> id_token: <token>". The split limit of 3
					// keeps any spaces inside the third part, and MessageDigest.isEqual compares
					// the secrets without exiting early on the first mismatched byte.
					String[] parts = line.trim().split(" ", 3);
					if (parts.length < 2 || !MessageDigest.isEqual(
						parts[0].getBytes(StandardCharsets.UTF_8),
						secret.getBytes(StandardCharsets.UTF_8)))
					{
						// Wrong or missing pairing secret: ignore, keep listening.
						log.warn("Ignoring unexpected connection on the Jagex login socket");
						continue;
					}
					// "<secret> error cancelled" fails with "cancelled", and "<secret> cancelled"
					// also fails with "cancelled", because parts[1] is used when there is no third
					// part.
					if (!"id_token:".equals(parts[1]) || parts.length != 3 || parts[2].isBlank())
					{
						// Cancelled or failed login: fail the flow instead of
						// waiting out the timeout.
						throw new IOException("Jagex login did not complete: "
							+ (parts.length == 3 ? parts[2] : parts[1]));
					}
					return parts[2].trim();
				}
			}
		}
	}

	private void handleJagexAuthCompletion(String accessToken) throws IOException
	{
		// sub and nickname come from the token's claims, and the session id comes from a separate
		// call to the auth client.
		JagexAuthJwt jwt = JagexAuthJwt.decode(accessToken, gson);
		String sub = jwt.getSub();
		String nickname = jwt.getNickname();
		String sessionId = authClient.getSessionId(accessToken);
		Session session = new Session(sessionId, sub, nickname);

		synchronized (this)
		{
			// Accounts are deduplicated by sub: a repeat login keeps the existing session and
			// discards the newly issued session id.
			if (sessions.stream().anyMatch((s) -> sub.equals(s.getSub())))
			{
				log.info("Jagex account {} ({}) already exists", sub, nickname);
				return;
			}

			loadSession(session);
			// The save runs even if loadSession could not add the session, in which case the
			// stored list is unchanged.
			sessionStore.save(sessions);
		}
	}

	/**
	 * Callers must hold the lock, because this mutates both sessions and accounts.
	 */
	private void loadSession(Session session)
	{
		try
		{
			Account[] characters = authClient.getAccounts(session.getSessionId());
			sessions.add(session);
			accounts.put(session.getSessionId(), characters);
		}
		catch (IOException e)
		{
			log.error("Unable to load characters for Jagex account {}", session.getNickname(), e);
		}
	}

	public void switchJagexAccount(String accountId, String displayName, String sessionId)
	{
		// Remember the character for the next launch's --character: nothing
		// without an account.
		JagexSessionMemory.remember(accountId == null ? null : displayName);
		// The switch itself is deferred to the client thread, after the character has already been
		// remembered.
		clientThread.invoke(() -> client.switchJagexAccount(accountId, displayName, sessionId));
	}

	private static URL getJagexAuthURL()
	{
		// An explicit helper path skips the lookup by OS and architecture.
		String jagexauth = System.getProperty("runelite.jagexauth");
		if (jagexauth != null)
		{
			Path path = Path.of(jagexauth);
			try
			{
				return path.toUri().toURL();
			}
			catch (MalformedURLException e)
			{
				throw new RuntimeException(e);
			}
		}

		String os;
		String ext = "";
		switch (OSType.getOSType())
		{
			case Windows:
				os = "Win";
				ext = ".exe";
				break;
			case MacOS:
				os = "macOS";
				break;
			case Linux:
				os = "Linux";
				break;
			default:
				// Any other OS yields null, which launchJagexAuth reports as "jagexauth not
				// found".
				return null;
		}

		String arch = System.getProperty("os.arch");
		// For example, Windows on amd64 resolves to
		// /net/runelite/jagexauth/JagexAuth-Win-amd64.exe.
		return JagexAuthService.class.getResource("/net/runelite/jagexauth/JagexAuth-" + os + "-" + arch + ext);
	}

	@Inject
	public JagexAuthService(Client client, ClientThread clientThread, JagexAuthClient authClient, SessionStore sessionStore, Gson gson, ScheduledExecutorService executor)
	{
		this.client = client;
		this.clientThread = clientThread;
		this.authClient = authClient;
		this.sessionStore = sessionStore;
		this.gson = gson;
		this.executor = executor;
	}
}
