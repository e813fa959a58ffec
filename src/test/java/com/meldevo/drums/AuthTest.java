package com.meldevo.drums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.auth.MembershipAuth;
import app.auth.MembershipClock;
import app.auth.OfflineMembershipLease;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  DartSide dart;
  /** The sign-in server's key pair: only this test signs permits. */
  KeyPair server;

  @Before
  public void launch() throws Exception {
    dart = new DartSide();
    server = KeyPairGenerator.getInstance("EC").generateKeyPair();
  }

  private Object call(String method, Object arguments) throws Exception {
    DartSide.Answer answer = dart.call("auth", method, arguments);
    if (answer.code != null) throw new IllegalStateException(answer.code + ": " + answer.message);
    return answer.value;
  }

  private String error(String method, Object arguments) throws Exception {
    return dart.call("auth", method, arguments).code;
  }

  private static String sign(KeyPair keys, String text) throws Exception {
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(keys.getPrivate());
    signature.update(text.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(signature.sign());
  }

  /** A permit from the server for the current challenge, with changes applied. */
  private Map<String, Object> permit(String subject, String userId, String entitlement, Object... changes) throws Exception {
    JSONObject payload = new JSONObject().put("version", 2).put("policy_version", 1)
        .put("nonce", MembershipAuth.pendingSession.nonce).put("public_key", call("publicKey", null))
        .put("subject_type", subject).put("user_id", userId == null ? JSONObject.NULL : userId)
        .put("entitlement", entitlement).put("issued_at", MembershipAuth.pendingSession.begunAt)
        .put("membership_kind", "lifetime").put("membership_expires_at", JSONObject.NULL);
    for (int i = 0; i < changes.length; i += 2) payload.put((String) changes[i], changes[i + 1]);
    String text = payload.toString();
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("permit", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    arguments.put("signature", sign(server, text));
    arguments.put("trusted_key", Base64.getEncoder().encodeToString(server.getPublic().getEncoded()));
    return arguments;
  }

  private void acceptPremium(String userId) throws Exception {
    call("begin", Map.of("subject_type", "account", "user_id", userId));
    call("accept", permit("account", userId, "premium"));
  }

  private File saved(String name) {
    return new File(dart.activity.getNoBackupFilesDir(), name);
  }

  @Test
  public void beginAnswersANonceForValidSubjectsOnly() throws Exception {
    assertTrue(((String) call("begin", Map.of("subject_type", "guest"))).matches("[A-Za-z0-9_-]{43}"));
    assertTrue(((String) call("begin", Map.of("subject_type", "account", "user_id", "u1"))).matches("[A-Za-z0-9_-]{43}"));
    assertEquals("auth-failed", error("begin", Map.of("subject_type", "guest", "user_id", "u1")));
    assertEquals("auth-failed", error("begin", Map.of("subject_type", "account", "user_id", " ")));
    assertEquals("auth-failed", error("begin", Map.of("subject_type", "admin")));
  }

  @Test
  public void signUsesTheDeviceKeyForAllowedRoutes() throws Exception {
    String publicKey = (String) call("publicKey", null);
    assertEquals(publicKey, call("publicKey", null));
    PublicKey device = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    call("begin", Map.of("subject_type", "guest"));
    JSONObject payload = new JSONObject().put("version", 2).put("nonce", MembershipAuth.pendingSession.nonce)
        .put("public_key", publicKey).put("route", "v2/guest/startup");
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(device);
    verifier.update(payload.toString().getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(Base64.getDecoder().decode((String) call("sign", Map.of("payload", payload.toString())))));
    assertEquals("auth-failed", error("sign", Map.of("payload", payload.put("route", "v2/login").toString())));
    payload.put("route", "v2/guest/startup");
    call("clearPermit", null);
    assertEquals("auth-failed", error("sign", Map.of("payload", payload.toString())));
  }

  @Test
  public void acceptSetsTheMembershipOfAValidPermitOnly() throws Exception {
    call("begin", Map.of("subject_type", "guest"));
    call("accept", permit("guest", null, "free"));
    Map<String, Object> guest = new HashMap<>(Map.of("version", 2, "subject_type", "guest", "entitlement", "free", "policy_version", 1));
    guest.put("user_id", null);
    assertEquals(guest, call("verifiedPermit", null));
    call("clearPermit", null);
    for (Object[] change : new Object[][] {{"signature"}, {"nonce", "other"}, {"policy_version", 2}}) {
      call("begin", Map.of("subject_type", "guest"));
      Map<String, Object> bad = change.length == 1 ? permit("guest", null, "free") : permit("guest", null, "free", change);
      if (change.length == 1) bad.put("signature", sign(KeyPairGenerator.getInstance("EC").generateKeyPair(), "x"));
      assertEquals("auth-failed", error("accept", bad));
      assertNull(call("verifiedPermit", null));
    }
  }

  @Test
  public void premiumPermitIsSavedEncryptedForItsLease() throws Exception {
    acceptPremium("u1");
    assertTrue(saved("auth-membership").isFile());
    assertEquals("premium", ((Map<?, ?>) call("verifiedPermit", null)).get("entitlement"));
    ShadowSystemClock.advanceBy(Duration.ofHours(25));
    Map<?, ?> expired = (Map<?, ?>) call("verifiedPermit", null);
    assertEquals("free", expired.get("entitlement"));
    assertEquals(true, expired.get("verification_required"));
    assertFalse(saved("auth-membership").exists());
  }

  @Test
  public void credentialIsKeptEncryptedAndRestoresTheMembership() throws Exception {
    String credential = new JSONObject().put("version", 2).put("user_id", "u1").put("current", "token-1").toString();
    call("writeCredential", Map.of("credential", credential));
    assertEquals(credential, call("readCredential", null));
    assertFalse(new String(Files.readAllBytes(saved("auth-credential").toPath()), StandardCharsets.ISO_8859_1).contains("token-1"));
    acceptPremium("u1");
    call("clearPermit", null);
    String trusted = Base64.getEncoder().encodeToString(server.getPublic().getEncoded());
    call("restoreMembership", Map.of("user_id", "u1", "trusted_key", trusted));
    Map<?, ?> offline = (Map<?, ?>) call("verifiedPermit", null);
    assertEquals("premium", offline.get("entitlement"));
    assertEquals(true, offline.get("offline"));
    assertEquals("auth-failed", error("restoreMembership", Map.of("user_id", "u2", "trusted_key", trusted)));
    ShadowSystemClock.advanceBy(Duration.ofHours(25));
    call("restoreMembership", Map.of("user_id", "u1", "trusted_key", trusted));
    assertEquals(true, ((Map<?, ?>) call("verifiedPermit", null)).get("verification_required"));
    assertFalse(saved("auth-membership").exists());
    acceptPremium("u1");
    call("writeCredential", new HashMap<>());
    assertFalse(saved("auth-credential").exists());
    assertFalse(saved("auth-membership").exists());
  }

  @Test
  public void clearingDropsMembershipLeaseAndSavedPermit() throws Exception {
    acceptPremium("u1");
    call("clearMembership", null);
    assertNull(MembershipAuth.lease);
    assertFalse(saved("auth-membership").exists());
    call("begin", Map.of("subject_type", "guest"));
    call("clearPermit", null);
    assertNull(MembershipAuth.membership);
    assertNull(MembershipAuth.pendingSession);
    DartSide.Answer unknown = dart.call("auth", "noSuchMethod", null);
    assertEquals("auth-failed", unknown.code);
    assertEquals("未知鉴权操作", unknown.message);
  }

  @Test
  public void permitIssuedOutsideFiveMinutesIsRefused() throws Exception {
    call("begin", Map.of("subject_type", "guest"));
    assertEquals("auth-failed", error("accept", permit("guest", null, "free", "issued_at", MembershipAuth.pendingSession.begunAt + 301)));
    call("begin", Map.of("subject_type", "guest"));
    call("accept", permit("guest", null, "free", "issued_at", MembershipAuth.pendingSession.begunAt - 299));
    assertNotNull(MembershipAuth.membership);
  }

  @Test
  public void leaseRefusesReadingsItCannotRelyOn() {
    OfflineMembershipLease lease = new OfflineMembershipLease(new MembershipClock(100, 1000, "1"), 3600);
    assertEquals(3000, lease.remainingDuration(new MembershipClock(700, 1600, "1")), 0);
    assertEquals(0, lease.remainingDuration(new MembershipClock(700, 1600, "2")), 0);
    assertEquals(0, new OfflineMembershipLease(new MembershipClock(100, 1000, ""), 3600).remainingDuration(new MembershipClock(700, 1600, "")), 0);
    assertEquals(0, lease.remainingDuration(new MembershipClock(50, 950, "1")), 0);
    assertEquals(0, lease.remainingDuration(new MembershipClock(700, 1606, "1")), 0);
    assertEquals(3000, lease.remainingDuration(new MembershipClock(700, 1604, "1")), 0);
  }
}
