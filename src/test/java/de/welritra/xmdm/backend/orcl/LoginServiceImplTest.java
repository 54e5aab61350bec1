/*
 * Checks both login services: the database-backed one from AppContext and LdapLoginServiceImpl.
 * Each returns the names of the apps a user may open, here including JUNIT, or throws an
 * XmdmException whose message starts with a fixed text.
 */
package de.welritra.xmdm.backend.orcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LoginService;
import de.welritra.xmdm.backend.XmdmException;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP case needs the LDAP stand-in (stubs/start-ldap.sh) with stubs/ldap/users.txt.
 */
public class LoginServiceImplTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// Run once for the class, since logins only read the fixture.
		TestData.reset();
	}

	/**
	 * Only the start of the message is compared, because a refusal message can carry further text
	 * after its fixed prefix.
	 */
	private static void assertRefused(LoginService service, String user, String password, String message) {
		try {
			service.login(user, password);
			fail("login must be refused: " + user + "/" + password);
		} catch (XmdmException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith(message));
		}
	}

	@Test
	public void loginGivesTheUsersAppsOrRefuses() throws Exception {
		LoginService service = AppContext.getInstance().getLoginService();
		assertTrue(Arrays.asList(service.login("user1", "test")).contains("JUNIT"));
		assertRefused(service, "user1", "wrong", "User Name/Password pair is not correct!");
		// For the database service an empty password counts as a wrong password, while an unknown
		// user or a null password is reported as not defined.
		assertRefused(service, "user1", "", "User Name/Password pair is not correct!");
		assertRefused(service, "nobody", "<DEFAULT_PASSWORD>", "User or Password is not defined!");
		assertRefused(service, "user1", null, "User or Password is not defined!");
	}

	@Test
	public void ldapLoginBindsAsDomainUser() throws Exception {
		LoginService service = new LdapLoginServiceImpl();
		assertTrue(Arrays.asList(service.login("user2", "ldap2")).contains("JUNIT"));
		assertRefused(service, "user2", "ldap1", "User Name/Password pair is not correct: ");
		// Unlike the database service, the LDAP service refuses an empty password as not defined.
		assertRefused(service, "user2", "", "User or Password is not defined!");
		assertRefused(service, "user2", null, "User or Password is not defined!");
	}
}
