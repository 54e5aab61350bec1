/*
 * Stand-in for the LDAP directory that LdapLoginServiceImpl binds to (ldapServer in conf.properties).
 * It answers simple binds only: a bind succeeds when its name (domain, backslash, user) and password stand
 * together on a line of the users file, and every other bind is refused with invalidCredentials.
 * All other operations are refused. It listens on this machine only. Started by stubs/start-ldap.sh:
 *   java -cp unboundid-ldapsdk.jar stubs/ldap/LdapStandIn.java PORT USERS_FILE
 */
import com.unboundid.ldap.listener.CannedResponseRequestHandler;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an LDAP listener backed by a map from lowercased bind names to passwords, read once at
 * startup; one shared handler serves every connection, checks simple binds against that map and
 * passes each other overridden operation to a canned unwillingToPerform responder.
 */
public class LdapStandIn extends LDAPListenerRequestHandler {
    private final Map<String, String> users;
    private final CannedResponseRequestHandler refuse =
            new CannedResponseRequestHandler(ResultCode.UNWILLING_TO_PERFORM, null, "Only simple binds are served", null);

    LdapStandIn(Map<String, String> users) {
        this.users = users;
    }

    public static void main(String[] args) throws Exception {
        // users file: one "name password" a line; lines starting with # are skipped
        Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                users.put(parts[0].toLowerCase(), parts[1]);
            }
        }
        LDAPListenerConfig config = new LDAPListenerConfig(Integer.parseInt(args[0]), new LdapStandIn(users));
        config.setListenAddress(InetAddress.getLoopbackAddress());
        new LDAPListener(config).startListening();
        System.out.println("LDAP stand-in listening on localhost:" + args[0]);
    }

    @Override
    public LDAPListenerRequestHandler newInstance(LDAPListenerClientConnection connection) {
        return this;
    }

    @Override
    public LDAPMessage processBindRequest(int messageID, BindRequestProtocolOp request, List<Control> controls) {
        // every password in the users file is non-empty, so an empty (anonymous) bind never matches
        boolean ok = request.getCredentialsType() == BindRequestProtocolOp.CRED_TYPE_SIMPLE
                && request.getSimplePassword().stringValue().equals(users.get(request.getBindDN().toLowerCase()));
        // Unlike a directory that offers SASL, a SASL bind is never processed here and gets
        // invalidCredentials.
        ResultCode code = ok ? ResultCode.SUCCESS : ResultCode.INVALID_CREDENTIALS;
        return new LDAPMessage(messageID, new BindResponseProtocolOp(code.intValue(), null,
                ok ? null : "Invalid credentials for " + request.getBindDN(), null, null));
    }

    @Override
    public LDAPMessage processAddRequest(int messageID, AddRequestProtocolOp request, List<Control> controls) {
        return refuse.processAddRequest(messageID, request, controls);
    }

    @Override
    public LDAPMessage processCompareRequest(int messageID, CompareRequestProtocolOp request, List<Control> controls) {
        return refuse.processCompareRequest(messageID, request, controls);
    }

    @Override
    public LDAPMessage processDeleteRequest(int messageID, DeleteRequestProtocolOp request, List<Control> controls) {
        return refuse.processDeleteRequest(messageID, request, controls);
    }

    @Override
    public LDAPMessage processExtendedRequest(int messageID, ExtendedRequestProtocolOp request, List<Control> controls) {
        return refuse.processExtendedRequest(messageID, request, controls);
    }

    @Override
    public LDAPMessage processModifyRequest(int messageID, ModifyRequestProtocolOp request, List<Control> controls) {
        return refuse.processModifyRequest(messageID, request, controls);
    }

    @Override
    public LDAPMessage processModifyDNRequest(int messageID, ModifyDNRequestProtocolOp request, List<Control> controls) {
        return refuse.processModifyDNRequest(messageID, request, controls);
    }

    @Override
    public LDAPMessage processSearchRequest(int messageID, SearchRequestProtocolOp request, List<Control> controls) {
        // A real directory would return matching entries, but here every search is refused with
        // unwillingToPerform.
        return refuse.processSearchRequest(messageID, request, controls);
    }
}
