/*
 * Keeps a device-bound membership session: it issues challenge nonces, signs allowed request
 * payloads with a hardware-backed EC key, verifies server permits against a supplied trusted key,
 * and keeps the resulting membership and an offline lease in static fields. handleCommand
 * dispatches on req.method under a lock on INSTANCE, and every command reads or writes the same
 * static state. The normal order is "begin", then "sign" for requests, then "accept" with the
 * server's permit. Premium account permits are written AES-GCM encrypted to no-backup storage, so
 * "restoreMembership" can later rebuild membership offline until the lease runs out. "clearPermit"
 * bumps a generation counter, which voids any challenge begun before it.
 */
package app.auth;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import calls.CommandRequest;

/**
 * Holds all state in static fields, so every caller sees one shared session; handleCommand
 * serializes access by locking on INSTANCE.
 */
public final class MembershipAuth {
    public static final MembershipAuth INSTANCE = new MembershipAuth();
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * At most one outstanding challenge. "begin" replaces it, and "accept" and "clearPermit"
     * consume it.
     */
    public static Challenge pendingSession;
    /**
     * Either null or a Map of membership claims built by "accept" or "restoreMembership".
     * getVerifiedMembership casts it to Map.
     */
    public static Object membership;
    /**
     * Offline allowance for a premium account. A null lease counts as zero time remaining when
     * membership is checked.
     */
    public static OfflineMembershipLease lease;
    /**
     * Generation number copied into each challenge. "sign" and "accept" reject a challenge whose
     * copy no longer matches, so incrementing it voids challenges already issued.
     */
    public static long permitCounter;

    /**
     * Runs one auth command and returns its result: a String for begin, publicKey, sign and
     * readCredential; a Map for verifiedPermit; otherwise null. Any failed check throws, and the
     * session may already have changed by then.
     */
    public final Object handleCommand(Context context, CommandRequest req)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        synchronized (this) {
            switch (req.method) {
                case "begin" -> {
                    // Clears the old challenge first, so an argument check that throws still
                    // leaves no pending session.
                    pendingSession = null;
                    var type = (String) req.argument("subject_type");
                    var userId = (String) req.argument("user_id");
                    // Accepts only "guest" or "account". A user_id may be given only for "account"
                    // and must not be blank. For example, guest with "u1" is rejected, while
                    // account with a null user_id is allowed and then matches any user in
                    // "accept".
                    if (!("guest".equals(type) || "account".equals(type)) ||
                            (userId != null && (!"account".equals(type) ||
                                    isBlank(userId))))
                        throw new IllegalArgumentException("Failed requirement.");
                    // 32 random bytes encode to a 43-character URL-safe nonce with no padding and
                    // no line breaks, so it can sit inside JSON unchanged.
                    var bytes = new byte[32];
                    var random = new SecureRandom();
                    random.nextBytes(bytes);
                    var nonce = Base64.encodeToString(bytes,
                            Base64.URL_SAFE |
                                    Base64.NO_PADDING |
                                    Base64.NO_WRAP);
                    // Records the nonce, subject, wall-clock seconds, elapsed-realtime
                    // milliseconds, the current generation and a clock snapshot. "accept" uses
                    // these to bound the permit's age and to anchor the lease.
                    pendingSession = new Challenge(
                            Objects.requireNonNull(nonce),
                            type,
                            userId,
                            System.currentTimeMillis() / 1000.,
                            SystemClock.elapsedRealtime(),
                            permitCounter,
                            currentTimeSnapshot(context));
                    return nonce;
                }
                case "publicKey" -> {
                    // Creates the device key on first use, so this call can be the one that
                    // generates it.
                    var entry = getDeviceKeyEntry();
                    var der = entry
                            .getCertificate()
                            .getPublicKey()
                            .getEncoded();
                    // Encoded as standard Base64 with no wrap. "sign", "accept" and verifyPermit
                    // compare payload public_key against this exact string.
                    return Base64.encodeToString(der, Base64.NO_WRAP);
                }
                case "sign" -> {
                    var payloadText = (String) req.argument("payload");
                    if (payloadText == null) throw new IllegalArgumentException("Required value was null.");
                    var challenge = pendingSession;
                    if (challenge == null) throw new IllegalArgumentException("Required value was null.");
                    // Validates a parsed copy, but the signature is made over payloadText's
                    // original bytes, so the server verifies exactly what the client sent.
                    var payload = new JSONObject(payloadText);
                    // Objects.equals against Integer 2 rejects a version written as 2.0, because
                    // the JSON parser yields a Double for that.
                    if (!Objects.equals(payload.get("version"), 2))
                        throw new IllegalArgumentException("Failed requirement.");
                    if (!payload
                            .getString("nonce")
                            .equals(challenge.nonce))
                        throw new IllegalArgumentException("Failed requirement.");
                    if (!payload
                            .getString("public_key")
                            .equals(Base64.encodeToString(
                                    getDeviceKeyEntry()
                                            .getCertificate()
                                            .getPublicKey()
                                            .getEncoded(),
                                    Base64.NO_WRAP)))
                        throw new IllegalArgumentException("Failed requirement.");
                    var route = payload.getString("route");
                    // Guests may sign only the guest startup route. Accounts may sign only the
                    // routes listed here.
                    var ok = "guest".equals(challenge.getSubject()) ?
                            "v2/guest/startup".equals(route) :
                            Arrays.asList(
                                    "v2/login",
                                    "v2/startup",
                                    "v2/replacement/confirm",
                                    "v2/devices",
                                    "v2/logout",
                                    "v2/membership",
                                    "v2/permit/refresh",
                                    "v2/account/deletion/prepare",
                                    "v2/account/deletion/confirm",
                                    "v2/account/recovery",
                                    "v2/purchases/capabilities",
                                    "v2/practice-backups/list",
                                    "v2/practice-backups/upload",
                                    "v2/practice-backups/read",
                                    "v2/practice-backups/delete").contains(route);
                    if (!ok)
                        throw new IllegalArgumentException("Failed requirement.");
                    // Fails if "clearPermit" ran after "begin", even though the nonce still
                    // matches.
                    if (challenge.generation != permitCounter)
                        throw new IllegalArgumentException("Failed requirement.");
                    // ECDSA with SHA-256 fits the P-256 signing key created in getDeviceKeyEntry.
                    var signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(getDeviceKeyEntry().getPrivateKey());
                    signature.update(payloadText.getBytes(StandardCharsets.UTF_8));
                    return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
                }
                case "verifiedPermit" -> {
                    return getVerifiedMembership(context);
                }
                case "accept" -> {
                    var challenge = pendingSession;
                    if (challenge == null) throw new IllegalArgumentException("Required value was null.");
                    // The challenge is dropped before any check, so a failed accept uses it up and
                    // the client must call "begin" again.
                    pendingSession = null;
                    var permit = (String) req.argument("permit");
                    if (permit == null) throw new IllegalArgumentException("Required value was null.");
                    var signature = (String) req.argument("signature");
                    if (signature == null) throw new IllegalArgumentException("Required value was null.");
                    var trustedKey = (String) req.argument("trusted_key");
                    if (trustedKey == null) throw new IllegalArgumentException("Required value was null.");
                    // verifyPermit already checks the signature, version, policy version and
                    // public key. The checks below bind the permit to this particular challenge.
                    var payload = verifyPermit(
                            permit,
                            signature,
                            trustedKey);
                    if (!payload
                            .getString("nonce")
                            .equals(challenge.nonce))
                        throw new IllegalArgumentException("Failed requirement.");
                    if (!payload
                            .getString("public_key")
                            .equals(Base64.encodeToString(
                                    getDeviceKeyEntry()
                                            .getCertificate()
                                            .getPublicKey()
                                            .getEncoded(),
                                    Base64.NO_WRAP)))
                        throw new IllegalArgumentException("Failed requirement.");
                    if (!payload
                            .getString("subject_type")
                            .equals(challenge.getSubject()))
                        throw new IllegalArgumentException("Failed requirement.");
                    var userId = payload.get("user_id");
                    var entitlement = payload.get("entitlement");
                    if (!("free".equals(entitlement) ||
                            "premium".equals(entitlement)))
                        throw new IllegalArgumentException("Failed requirement.");
                    // A guest permit must carry a JSON null user_id and the "free" entitlement. An
                    // account permit needs a non-blank string user_id, which must equal the one
                    // given at "begin" when one was given there.
                    if ("guest".equals(challenge.getSubject())) {
                        if (!((JSONObject.NULL.equals(userId) &&
                                "free".equals(entitlement))))
                            throw new IllegalArgumentException("Failed requirement.");
                    } else {
                        if (!(userId instanceof String && !isBlank((String) userId)))
                            throw new IllegalArgumentException("Failed requirement.");
                        if (!(challenge.userId == null ||
                                challenge.userId.equals(userId)))
                            throw new IllegalArgumentException("Failed requirement.");
                    }
                    // issued_at must be a JSON number, or the cast throws ClassCastException. Both
                    // it and the challenge begin time are in seconds.
                    var issuedAt = ((Number) payload.get("issued_at"))
                            .doubleValue();
                    // The permit must have been issued within five minutes of the challenge
                    if (!(Double.isFinite(issuedAt) &&
                            (Math.abs(issuedAt - challenge.getBegunAt()) <=
                                    300.)))
                        throw new IllegalArgumentException("Failed requirement.");
                    // Uses elapsed realtime in milliseconds, so changing the wall clock does not
                    // affect it. Values 0 through 300000 pass, which is a five-minute window. A
                    // negative value, or anything from 300001 up, fails.
                    var elapsed = SystemClock.elapsedRealtime() -
                            challenge.getElapsedAt();
                    if (!(0 <= elapsed && elapsed < 300001))
                        throw new IllegalArgumentException("Failed requirement.");
                    // Checked again here because "clearPermit" may have run since "begin".
                    if (challenge.generation != permitCounter)
                        throw new IllegalArgumentException("Failed requirement.");
                    // isMembershipActive is evaluated at issuedAt, not at the current time. A term
                    // lease lasts the shorter of one day and the time left. For example, expiring
                    // 3600 s after issue gives min(86400, 3600) = 3600, and expiring two days out
                    // gives 86400.
                    lease = "account".equals(challenge.getSubject()) &&
                            "premium".equals(entitlement) &&
                            isMembershipActive(payload, issuedAt) ?
                            new OfflineMembershipLease(
                                    challenge.getClock(),
                                    "term".equals(payload.optString(
                                            "membership_kind")) ?
                                            Math.min(
                                                    24 * 60 * 60.,
                                                    payload.getDouble(
                                                            "membership_expires_at") -
                                                            issuedAt) :
                                            24 * 60 * 60.) :
                            null;
                    // Uses the same condition as the lease. For anything other than an active
                    // premium account it is null, and the write below then deletes the stored
                    // membership file.
                    var serializedPermit = "account".equals(challenge.getSubject()) &&
                            "premium".equals(entitlement) &&
                            isMembershipActive(payload, issuedAt) ?
                            new JSONObject()
                                    .put("permit", permit)
                                    .put("signature", signature)
                                    .put(
                                            "lease",
                                            lease == null ?
                                                    null :
                                                    leaseToJson(lease))
                                    .toString() :
                            null;
                    // The stored record keeps the raw permit and signature, so "restoreMembership"
                    // can verify them again later.
                    writeEncryptedFile(
                            context,
                            "auth-membership",
                            serializedPermit);
                    Map<String, Object> accepted = new LinkedHashMap<>();
                    accepted.put("version", 2);
                    accepted.put("subject_type", challenge.getSubject());
                    // Maps JSON null, as a guest permit carries it, to a Java null in the returned
                    // claims.
                    accepted.put(
                            "user_id",
                            JSONObject.NULL.equals(userId) ?
                                    null :
                                    userId);
                    accepted.put("entitlement", entitlement);
                    accepted.put("policy_version", 1);
                    membership = accepted;
                    return null;
                }
                case "clearPermit" -> {
                    // Incrementing voids every challenge issued before now, including one held by
                    // a caller about to sign.
                    ++permitCounter;
                    pendingSession = null;
                    membership = null;
                    lease = null;
                    return null;
                }
                case "clearMembership" -> {
                    // Leaves membership in place. Because the lease is now null, the next
                    // getVerifiedMembership call downgrades premium to free.
                    lease = null;
                    writeEncryptedFile(
                            context,
                            "auth-membership",
                            null);
                    return null;
                }
                case "readCredential" ->
                        {return readEncryptedFile(context, "auth-credential");}
                case "writeCredential" -> {
                    var credential = (String) req.argument("credential");
                    // With no credential, the stored membership is deleted as well. The next call
                    // then deletes the credential file too, since null content means delete.
                    if (credential == null)
                        writeEncryptedFile(
                                context,
                                "auth-membership",
                                null);
                    writeEncryptedFile(
                            context,
                            "auth-credential",
                            credential);
                    return null;
                }
                case "restoreMembership" -> {
                    var userId = (String) req.argument("user_id");
                    if (userId == null) throw new IllegalArgumentException("Required value was null.");
                    // The stored credential must be version 2 JSON for this same user, with a
                    // non-null, non-blank "current" field. Otherwise nothing is restored and the
                    // call throws.
                    var credential = readEncryptedFile(context, "auth-credential");
                    var saved = credential == null ? null : new JSONObject(credential);
                    if (!(saved != null && saved.optInt("version") == 2 &&
                            saved.optString("user_id").equals(userId) &&
                            (!saved.isNull("current") &&
                                    !isBlank(saved
                                            .getString("current")))))
                        throw new IllegalArgumentException("Failed requirement.");
                    // With no stored membership file, the call returns without changing membership
                    // or lease.
                    var savedText = readEncryptedFile(context, "auth-membership");
                    if (savedText != null) {
                        var savedPermit = new JSONObject(savedText);
                        var permit = savedPermit.getString("permit");
                        var signature = savedPermit.getString("signature");
                        // trusted_key is required only when a stored permit exists to verify.
                        var trustedKey = (String) req.argument("trusted_key");
                        if (trustedKey == null) throw new IllegalArgumentException("Required value was null.");
                        var payload = verifyPermit(
                                permit,
                                signature,
                                trustedKey);
                        // Only an account premium permit for the requested user can be restored.
                        if (!("account".equals(payload
                                .getString("subject_type")) &&
                                userId.equals(payload.getString("user_id")) &&
                                "premium".equals(payload.getString("entitlement"))))
                            throw new IllegalArgumentException("Failed requirement.");
                        // optJSONObject yields null when "lease" is missing or JSON null, and
                        // leaseFromJson then returns null.
                        lease = leaseFromJson(savedPermit.optJSONObject("lease"));
                        // A positive remaining duration marks the membership as offline premium. A
                        // null or used-up lease marks it as free, flags that verification is
                        // needed, and deletes the stored file.
                        if (lease != null &&
                                lease.remainingDuration(currentTimeSnapshot(context)) >
                                        0) {
                            Map<String, Object> offline = new LinkedHashMap<>();
                            offline.put("version", 2);
                            offline.put("subject_type", "account");
                            offline.put("user_id", userId);
                            offline.put("entitlement", "premium");
                            offline.put("policy_version", 1);
                            offline.put("offline", true);
                            membership = offline;
                        } else {
                            Map<String, Object> expired = new LinkedHashMap<>();
                            expired.put("version", 2);
                            expired.put("subject_type", "account");
                            expired.put("user_id", userId);
                            expired.put("entitlement", "free");
                            expired.put("policy_version", 1);
                            expired.put("verification_required", true);
                            membership = expired;
                            lease = null;
                            writeEncryptedFile(
                                    context,
                                    "auth-membership",
                                    null);
                        }
                    }
                    return null;
                }
            }
            // Only reached when req.method matches none of the cases, since every case returns or
            // throws.
            throw new IllegalArgumentException("未知鉴权操作");
        }
    }

    /**
     * Captures elapsed realtime and wall time, both in seconds (for example 5000 ms becomes 5.0),
     * plus the global boot count. The boot count is "" when that setting is absent.
     */
    public static MembershipClock currentTimeSnapshot(Context context) {
        return new MembershipClock(
                SystemClock.elapsedRealtime() / 1_000.,
                System.currentTimeMillis() / 1_000.,
                Objects.requireNonNullElse(
                        Settings.Global.getString(
                                context.getContentResolver(),
                                "boot_count"),
                        ""));
    }

    public static Map<?, ?> getVerifiedMembership(Context context)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Premium with a null lease counts as zero remaining, so it is downgraded. The downgrade
        // copies the map and sets entitlement to free with verification_required, clears the lease
        // and deletes the stored membership.
        if ("premium".equals(membership == null ?
                null :
                ((Map<?, ?>) membership).get("entitlement")) &&
                (lease == null ? 0 :
                        lease.remainingDuration(currentTimeSnapshot(context))) <=
                        0) {
            Map<Object, Object> downgraded = new LinkedHashMap<>(
                    (Map<?, ?>) Objects.requireNonNull(membership));
            downgraded.put("entitlement", "free");
            downgraded.put("verification_required", true);
            membership = downgraded;
            lease = null;
            writeEncryptedFile(
                    context,
                    "auth-membership",
                    null);
        }
        if (membership == null) {
            return null;
        }
        // Returns a copy rather than the live map: an empty map for size 0, a singleton for size
        // 1, or an ordered LinkedHashMap otherwise.
        var current = (Map<?, ?>) membership;
        return switch (current.size()) {
            case 0 -> Collections.emptyMap();
            case 1 -> {
                var entry = current.entrySet().iterator().next();
                yield Collections.singletonMap(entry.getKey(), entry.getValue());
            }
            default -> new LinkedHashMap<>(current);
        };
    }

    /**
     * Generates the EC P-256 key on first call, limited to signing with SHA-256. It then loads a
     * fresh KeyStore instance to read the entry, which it casts to a private key entry.
     */
    public static KeyStore.PrivateKeyEntry getDeviceKeyEntry()
            throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("dongcidaci.device.v1")) {
            var generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    "dongcidaci.device.v1",
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests("SHA-256")
                    .build());
            generator.generateKeyPair();
        }
        var reloaded = KeyStore.getInstance("AndroidKeyStore");
        reloaded.load(null);
        return (KeyStore.PrivateKeyEntry) reloaded.getEntry("dongcidaci.device.v1", null);
    }

    /**
     * Writes the anchor clock and the duration under flat keys, which leaseFromJson reads back
     * under the same names.
     */
    public static JSONObject leaseToJson(OfflineMembershipLease lease)
            throws JSONException {
        var clock = lease.anchor;
        return new JSONObject()
                .put("elapsed", clock.elapsed)
                .put("wall", clock.wall)
                .put("boot", clock.boot)
                .put("duration", lease.duration);
    }

    /**
     * now is in seconds. A permit stamped more than 300 s after now is never active: with now
     * 1000, issued_at 1301 fails and 1300 passes. A lifetime permit is active only with a null
     * expiry. A term permit is active only with a finite numeric expiry later than now. Any other
     * kind is not active.
     */
    public static boolean isMembershipActive(JSONObject permit, double now)
            throws JSONException {
        var issuedAt = ((Number) permit.get("issued_at")).doubleValue();
        // Permits stamped more than five minutes in the future are rejected
        if (Double.isFinite(issuedAt) && !(300 + now < issuedAt)) {
            var kind = permit.optString("membership_kind");
            if ("lifetime".equals(kind)) {
                return permit.isNull("membership_expires_at");
            }
            if ("term".equals(kind)) {
                var expiresValue = permit.opt("membership_expires_at");
                Number expires = expiresValue instanceof Number ?
                        (Number) expiresValue :
                        null;
                if (expires != null) {
                    var expiresAt = expires.doubleValue();
                    if (Double.isFinite(expiresAt) && expiresAt > now) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null argument gives null. Otherwise all four keys must be present, or the getters throw
     * JSONException.
     */
    public static OfflineMembershipLease leaseFromJson(JSONObject json)
            throws JSONException {
        if (json == null) {
            return null;
        }
        return new OfflineMembershipLease(
                new MembershipClock(
                        json.getDouble("elapsed"),
                        json.getDouble("wall"),
                        Objects.requireNonNull(json.getString("boot"))),
                json.getDouble("duration"));
    }

    /**
     * Returns null when the file does not exist. Otherwise it decrypts the
     * 12-byte-IV-plus-ciphertext layout that writeEncryptedFile produces.
     */
    public static String readEncryptedFile(Context context, String name)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        var file = new AtomicFile(new File(context.getNoBackupFilesDir(), name));
        if (!file.getBaseFile().exists()) {
            return null;
        }
        var data = file.readFully();
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        var key = getCredentialKey();
        // The file starts with the 12-byte GCM IV, followed by the ciphertext
        if (12 > data.length) {
            throw new IndexOutOfBoundsException();
        }
        var iv = Arrays.copyOfRange(data, 0, 12);
        // The 128-bit tag matches the GCM default used when encrypting. Tampered data or a
        // different key makes doFinal throw a BadPaddingException subtype rather than return
        // garbage.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        var ciphertext = Arrays.copyOfRange(data, 12, data.length);
        var plain = cipher.doFinal(ciphertext);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Creates the AES key on first call for GCM without padding. Both reading and writing use it,
     * so deleting the alias makes the existing files unreadable.
     */
    public static SecretKey getCredentialKey()
            throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("dongcidaci.credential.v1")) {
            var generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "dongcidaci.credential.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding")
                    .build());
            generator.generateKey();
        }
        var reloaded = KeyStore.getInstance("AndroidKeyStore");
        reloaded.load(null);
        Key key = reloaded.getKey("dongcidaci.credential.v1", null);
        return (SecretKey) key;
    }

    /**
     * Verifies the ECDSA signature over the Base64-decoded permit bytes, then parses those same
     * bytes as UTF-8 JSON. The checks run in order: signature, version 2, policy version 1,
     * optional environment, then the device public key. A policy version mismatch throws
     * ChallengeException instead of IllegalArgumentException, so callers can tell the two apart.
     */
    public static JSONObject verifyPermit(String permit, String signature,
                                          String trustedKey)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException,
            InvalidKeySpecException, JSONException {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(trustedKey, Base64.DEFAULT)));
        var permitBytes = Base64.decode(permit, Base64.DEFAULT);
        var verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(permitBytes);
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        var payload = new JSONObject(new String(
                Objects.requireNonNull(permitBytes), StandardCharsets.UTF_8));
        if (!Objects.equals(payload.get("version"), 2)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Objects.equals(payload.get("policy_version"), 1)) {
            throw new ChallengeException();
        }
        // An environment field, when present, must be exactly "Production". When it is absent, the
        // permit passes this check.
        if (payload.has("apple_environment") &&
                !Objects.equals(payload.get("apple_environment"), "Production")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        var publicKey = payload.getString("public_key");
        var encoded = getDeviceKeyEntry()
                .getCertificate()
                .getPublicKey()
                .getEncoded();
        // The permit must name this device's own public key, so a permit issued to another device
        // fails even with a valid signature.
        if (Objects.equals(publicKey, Base64.encodeToString(encoded, Base64.NO_WRAP))) {
            return payload;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Null content deletes the file instead of writing. Otherwise the content is written
     * atomically through AtomicFile, so readers see either the old or the new contents.
     */
    public static void writeEncryptedFile(Context context, String name,
                                          String content)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        var file = new AtomicFile(new File(context.getNoBackupFilesDir(), name));
        if (content == null) {
            file.delete();
            return;
        }
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the cipher creates a random one, read back below. For example, 10
        // content bytes produce a 38-byte file: 12 IV bytes, 10 ciphertext bytes and a 16-byte
        // tag.
        cipher.init(Cipher.ENCRYPT_MODE, getCredentialKey());
        FileOutputStream stream = file.startWrite();
        try {
            var iv = cipher.getIV();
            var ciphertext = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Stored as IV followed by ciphertext
            var output = Arrays.copyOf(iv, iv.length + ciphertext.length);
            System.arraycopy(ciphertext, 0, output, iv.length, ciphertext.length);
            stream.write(output);
            file.finishWrite(stream);
        } catch (Exception error) {
            // Discards the partial write so the previous file stays intact, then rethrows the
            // original exception.
            file.failWrite(stream);
            throw error;
        }
    }

    // Kotlin-style blank check: whitespace includes Unicode space characters
    private static boolean isBlank(CharSequence text) {
        // An empty sequence returns true. The loop exits early on the first character that is
        // neither whitespace nor a Unicode space separator.
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

}
