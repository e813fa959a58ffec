/*
 * Drives the auth channel through DartSide as the Dart side would, and plays the sign-in server
 * with a fresh EC key pair for each test. A permit can be built only after begin, since permit
 * reads the nonce and start time from MembershipAuth.pendingSession. Some tests also read
 * MembershipAuth's static fields directly. The 25-hour jumps use Robolectric's shadow clock to
 * outlast a lease.
 */
package com.meldevo.drums;

import static org.junit.Assert.*;

import app.auth.*;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  static final Map<String, Object> GUEST = Map.of("subject_type", "guest");
  DartSide dart;
  /** The sign-in server's key pair: only this test signs permits. */
  KeyPair server;
  /**
   * trusted is the server's X.509 public key in Base64. It is passed to accept and
   * restoreMembership as trusted_key.
   */
  String trusted;

  @Before
  public void launch() throws Exception {
    dart = new DartSide();
    server = KeyPairGenerator.getInstance("EC").generateKeyPair();
    trusted = Base64.getEncoder().encodeToString(server.getPublic().getEncoded());
  }

  private Object call(String method, Object arguments) throws Exception {
    DartSide.Answer answer = dart.call("auth", method, arguments);
    // Any error answer becomes an exception here, so a refused step fails the test rather than
    // yielding a null value.
    if (answer.code != null) throw new IllegalStateException(answer.code + ": " + answer.message);
    return answer.value;
  }

  /**
   * Returns only the answer's error code, for tests that expect a refusal.
   */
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
  private Map<String, Object> permit(String userId, String entitlement, Object... changes) throws Exception {
    // The defaults describe a lifetime permit for the pending challenge. changes are name/value
    // pairs put over them, so {"nonce", "other"} swaps in a wrong nonce.
    JSONObject payload = new JSONObject().put("version", 2).put("policy_version", 1)
        .put("nonce", MembershipAuth.pendingSession.nonce).put("public_key", call("publicKey", null))
        .put("subject_type", userId == null ? "guest" : "account").put("user_id", userId == null ? JSONObject.NULL : userId)
        .put("entitlement", entitlement).put("issued_at", MembershipAuth.pendingSession.begunAt)
        .put("membership_kind", "lifetime").put("membership_expires_at", JSONObject.NULL);
    for (int i = 0; i < changes.length; i += 2) payload.put((String) changes[i], changes[i + 1]);
    String text = payload.toString();
    // The signature covers exactly the JSON text that is Base64-encoded, so the permit and its
    // signature match byte for byte.
    return Map.of("permit", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)),
        "signature", sign(server, text), "trusted_key", trusted);
  }

  private void acceptPremium() throws Exception {
    call("begin", Map.of("subject_type", "account", "user_id", "u1"));
    call("accept", permit("u1", "premium"));
  }

  private Object membership(String key) throws Exception {
    return ((Map<?, ?>) call("verifiedPermit", null)).get(key);
  }

  private File saved(String name) {
    return new File(dart.activity.getNoBackupFilesDir(), name);
  }

  @Test
  public void beginAnswersANonceForValidSubjectsOnly() throws Exception {
    // 43 URL-safe Base64 characters without padding encode 32 bytes.
    assertTrue(((String) call("begin", GUEST)).matches("[A-Za-z0-9_-]{43}"));
    assertTrue(((String) call("begin", Map.of("subject_type", "account", "user_id", "u1"))).matches("[A-Za-z0-9_-]{43}"));
    // A guest with a user id, an account with a blank id and an unknown subject type are each
    // refused.
    assertEquals("auth-failed", error("begin", Map.of("subject_type", "guest", "user_id", "u1")));
    assertEquals("auth-failed", error("begin", Map.of("subject_type", "account", "user_id", " ")));
    assertEquals("auth-failed", error("begin", Map.of("subject_type", "admin")));
  }

  @Test
  public void signUsesTheDeviceKeyForAllowedRoutes() throws Exception {
    String publicKey = (String) call("publicKey", null);
    assertEquals(publicKey, call("publicKey", null));
    call("begin", GUEST);
    JSONObject payload = new JSONObject().put("version", 2).put("nonce", MembershipAuth.pendingSession.nonce)
        .put("public_key", publicKey).put("route", "v2/guest/startup");
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
    verifier.update(payload.toString().getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(Base64.getDecoder().decode((String) call("sign", Map.of("payload", payload.toString())))));
    // put changes payload in place, so this request differs only in its route, which is not
    // allowed.
    assertEquals("auth-failed", error("sign", Map.of("payload", payload.put("route", "v2/login").toString())));
    call("clearPermit", null);
    // After clearPermit the pending challenge is gone, so even the allowed route is refused.
    assertEquals("auth-failed", error("sign", Map.of("payload", payload.put("route", "v2/guest/startup").toString())));
  }

  @Test
  public void acceptSetsTheMembershipOfAValidPermitOnly() throws Exception {
    // Three bad permits are tried in turn: a wrong nonce, policy_version 2, and, for the empty
    // change, a signature from an unrelated key.
    for (Object[] change : new Object[][] {{"nonce", "other"}, {"policy_version", 2}, {}}) {
      call("begin", GUEST);
      Map<String, Object> bad = new HashMap<>(permit(null, "free", change));
      if (change.length == 0) bad.put("signature", sign(KeyPairGenerator.getInstance("EC").generateKeyPair(), "x"));
      assertEquals("auth-failed", error("accept", bad));
      assertNull(call("verifiedPermit", null));
    }
    call("begin", GUEST);
    call("accept", permit(null, "free"));
    // A HashMap is needed because Map.of rejects the null user_id.
    Map<String, Object> guest = new HashMap<>(Map.of("version", 2, "subject_type", "guest", "entitlement", "free", "policy_version", 1));
    guest.put("user_id", null);
    assertEquals(guest, call("verifiedPermit", null));
  }

  @Test
  public void premiumPermitIsSavedEncryptedForItsLease() throws Exception {
    acceptPremium();
    assertTrue(saved("auth-membership").isFile());
    assertEquals("premium", membership("entitlement"));
    // Twenty-five hours outlasts the lease. The membership drops to free and needs verification,
    // and the saved file is deleted.
    ShadowSystemClock.advanceBy(Duration.ofHours(25));
    assertEquals(true, membership("verification_required"));
    assertEquals("free", membership("entitlement"));
    assertFalse(saved("auth-membership").exists());
  }

  @Test
  public void credentialIsKeptEncryptedAndRestoresTheMembership() throws Exception {
    String credential = new JSONObject().put("version", 2).put("user_id", "u1").put("current", "token-1").toString();
    call("writeCredential", Map.of("credential", credential));
    assertEquals(credential, call("readCredential", null));
    // ISO-8859-1 maps every byte to one char, so the search sees the raw file and shows the token
    // is not stored as plain text.
    assertFalse(new String(Files.readAllBytes(saved("auth-credential").toPath()), StandardCharsets.ISO_8859_1).contains("token-1"));
    acceptPremium();
    call("clearPermit", null);
    call("restoreMembership", Map.of("user_id", "u1", "trusted_key", trusted));
    assertEquals(true, membership("offline"));
    // The saved membership belongs to u1, so restoring it for u2 is refused.
    assertEquals("auth-failed", error("restoreMembership", Map.of("user_id", "u2", "trusted_key", trusted)));
    ShadowSystemClock.advanceBy(Duration.ofHours(25));
    call("restoreMembership", Map.of("user_id", "u1", "trusted_key", trusted));
    assertEquals(true, membership("verification_required"));
    assertFalse(saved("auth-membership").exists());
    acceptPremium();
    // Writing an empty credential deletes both the credential file and the saved membership.
    call("writeCredential", Map.of());
    assertFalse(saved("auth-credential").exists());
    assertFalse(saved("auth-membership").exists());
  }

  @Test
  public void clearingDropsMembershipLeaseAndSavedPermit() throws Exception {
    acceptPremium();
    call("clearMembership", null);
    assertNull(MembershipAuth.lease);
    assertFalse(saved("auth-membership").exists());
    call("begin", GUEST);
    call("clearPermit", null);
    assertNull(MembershipAuth.membership);
    assertNull(MembershipAuth.pendingSession);
    assertEquals("未知鉴权操作", dart.call("auth", "noSuchMethod", null).message);
  }

  @Test
  public void permitIssuedOverFiveMinutesAfterTheChallengeIsRefused() throws Exception {
    call("begin", GUEST);
    // An issued_at of 301 is one past 300 after begin, so a permit just beyond five minutes is
    // refused.
    assertEquals("auth-failed", error("accept", permit(null, "free", "issued_at", MembershipAuth.pendingSession.begunAt + 301)));
  }

  @Test
  public void leaseRefusesReadingsItCannotRelyOn() {
    OfflineMembershipLease lease = new OfflineMembershipLease(new MembershipClock(100, 1000, "1"), 3600);
    // Both readings must advance together. The first moves 600, leaving 3600 - 600 = 3000, and the
    // second moves 604, which is within tolerance.
    assertEquals(3000, lease.remainingDuration(new MembershipClock(700, 1604, "1")), 0);
    // Each of these leaves nothing: a different third value, an empty third value on both
    // readings, a first value that went backwards (50 < 100), or a second that drifts 6 from the
    // first.
    assertEquals(0, lease.remainingDuration(new MembershipClock(700, 1600, "2")), 0);
    assertEquals(0, new OfflineMembershipLease(new MembershipClock(100, 1000, ""), 3600).remainingDuration(new MembershipClock(700, 1600, "")), 0);
    assertEquals(0, lease.remainingDuration(new MembershipClock(50, 950, "1")), 0);
    assertEquals(0, lease.remainingDuration(new MembershipClock(700, 1606, "1")), 0);
  }
}
