/*
 * Stands in for the device keystore: the "AndroidKeyStore" java.security.Provider that Android
 * installs on a phone. Written from what src/main/java calls, not from Android's sources.
 *
 * It is a software keystore and says so: KeyInfo reports isInsideSecureHardware() == false and
 * securityLevel SOFTWARE, so every hardware check in the product stays in force and refuses.
 *
 * What it offers (only what the product asks for):
 *  - KeyStore "AndroidKeyStore": load(null), aliases, containsAlias, getKey, getCertificate,
 *    getCertificateChain, getEntry, setEntry (SecretKeyEntry/PrivateKeyEntry with KeyProtection),
 *    deleteEntry, size.
 *  - KeyGenerator "AES" and KeyPairGenerator "RSA"/"EC", initialised from KeyGenParameterSpec.
 *  - KeyFactory "RSA"/"EC" giving android.security.keystore.KeyInfo.
 *  - Keys whose getEncoded() and getFormat() are null; the real material stays inside this class.
 *  - Cipher AES/GCM/NoPadding, RSA/ECB/OAEPPadding (OAEPParameterSpec given), Signature SHA256withECDSA
 *    on those keys, delegating to the JDK's own providers with the private material. Purposes,
 *    digests, paddings, block modes and caller-chosen IVs are checked as the key was specified.
 *  - A self-made certificate chain: one self-signed certificate for an ordinary key pair; for a
 *    key made with an attestation challenge, leaf + "attestation" intermediate + root, the
 *    challenge carried (hex) in the leaf's OU. It is not a Google attestation and is not meant to
 *    pass as one.
 *
 * Use: AndroidKeyStoreStandIn.install() once per JVM / Robolectric sandbox, before the code runs.
 * Like the device, the provider is appended (not put first), so the JDK keeps answering for
 * ordinary keys and only the opaque keys reach this provider.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.tls.HeldCertificate;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The device's key slots: alias to entry. One device per class loader (Robolectric sandbox). */
    private static final Map<String, Slot> SLOTS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HeldCertificate attestationRoot;
    private static HeldCertificate attestationIntermediate;

    /**
     * Adds the provider as a device has it. Idempotent; a provider of the same name left by
     * another class loader (an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreStandIn.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Forgets every key, as a wiped device would. */
    public static void wipe() {
        SLOTS.clear();
    }

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Software stand-in for the device keystore");
        putService(new Opaque(this, "KeyStore", NAME, () -> new Store()));
        putService(new Opaque(this, "KeyGenerator", "AES", () -> new AesGenerator()));
        putService(new Opaque(this, "KeyPairGenerator", "RSA", () -> new PairGenerator("RSA")));
        putService(new Opaque(this, "KeyPairGenerator", "EC", () -> new PairGenerator("EC")));
        putService(new Opaque(this, "KeyFactory", "RSA", () -> new InfoFactory()));
        putService(new Opaque(this, "KeyFactory", "EC", () -> new InfoFactory()));
        putService(new Opaque(this, "Cipher", "AES/GCM/NoPadding", () -> new GcmCipher()));
        putService(new Opaque(this, "Cipher", "RSA/ECB/OAEPPadding", () -> new OaepCipher()));
        // Android's keystore provider also offers HMAC key generation, more ECDSA and RSA
        // signature algorithms and more cipher transformations; here only these nine services
        // exist, so any other algorithm asked for with one of these opaque keys finds no provider
        // that accepts it.
        putService(new Opaque(this, "Signature", "SHA256withECDSA", () -> new EcdsaSignature()));
    }

    /** A service that only accepts this provider's opaque keys (for Cipher/Signature selection). */
    private static final class Opaque extends Provider.Service {
        private final Supplier<Object> factory;

        Opaque(Provider provider, String type, String algorithm, Supplier<Object> factory) {
            super(provider, type, algorithm, factory.get().getClass().getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return parameter instanceof OpaqueKey;
        }
    }

    /** What a slot remembers of the key's specification. */
    private static final class Slot {
        /**
         * A slot keeps no user-authentication, validity-period or usage-count settings, so a key
         * specified with them can be used here at any time, where Android refuses to use it until
         * the user has authenticated or outside its validity window.
         */
        final String alias;
        final Key material;
        final Key opaque;
        final Certificate[] chain;
        final int keySize;
        final int purposes;
        final String[] digests;
        final String[] encryptionPaddings;
        final String[] signaturePaddings;
        final String[] blockModes;
        final boolean randomizedEncryption;
        final Date created = new Date();

        Slot(String alias, Key material, Certificate[] chain, int keySize, int purposes,
             String[] digests, String[] encryptionPaddings, String[] signaturePaddings, String[] blockModes,
             boolean randomizedEncryption) {
            this.alias = alias;
            this.material = material;
            this.chain = chain;
            this.keySize = keySize;
            this.purposes = purposes;
            this.digests = digests;
            this.encryptionPaddings = encryptionPaddings;
            this.signaturePaddings = signaturePaddings;
            this.blockModes = blockModes;
            this.randomizedEncryption = randomizedEncryption;
            this.opaque = opaque(this);
        }

        boolean has(String[] values, String value) {
            for (String v : values) if (v.equalsIgnoreCase(value)) return true;
            return false;
        }
    }

    private static Key opaque(Slot slot) {
        if (slot.material instanceof SecretKey) return new OpaqueSecret(slot);
        if (slot.material instanceof RSAPrivateKey) return new OpaqueRsa(slot);
        return new OpaqueEc(slot);
    }

    /** The keys handed out: no encoding, no format; the material is reachable only from here. */
    private abstract static class OpaqueKey implements Key {
        private static final long serialVersionUID = 1L;
        final transient Slot slot;

        OpaqueKey(Slot slot) {
            this.slot = slot;
        }

        @Override public String getAlgorithm() { return slot.material.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    private static final class OpaqueSecret extends OpaqueKey implements SecretKey {
        private static final long serialVersionUID = 1L;
        OpaqueSecret(Slot slot) { super(slot); }
    }

    private static final class OpaqueRsa extends OpaqueKey implements PrivateKey, RSAKey {
        private static final long serialVersionUID = 1L;
        OpaqueRsa(Slot slot) { super(slot); }
        @Override public BigInteger getModulus() { return ((RSAPrivateKey) slot.material).getModulus(); }
    }

    private static final class OpaqueEc extends OpaqueKey implements PrivateKey, ECKey {
        private static final long serialVersionUID = 1L;
        OpaqueEc(Slot slot) { super(slot); }
        @Override public ECParameterSpec getParams() { return ((ECPrivateKey) slot.material).getParams(); }
    }

    private static Slot slotOf(Key key) throws InvalidKeyException {
        if (!(key instanceof OpaqueKey)) throw new InvalidKeyException("Not an AndroidKeyStore key");
        Slot slot = ((OpaqueKey) key).slot;
        if (SLOTS.get(slot.alias) != slot) throw new InvalidKeyException("Key permanently invalidated: alias deleted");
        return slot;
    }

    /**
     * The first other provider offering the service: the platform's own crypto (Conscrypt under
     * Robolectric, the JDK's providers elsewhere) holds the real key material. Cipher and Signature
     * delegates are got without a provider name: they are given the real keys, which this
     * provider's services do not accept, so the platform's providers are chosen.
     */
    private static Provider platform(String type, String algorithm) throws NoSuchAlgorithmException {
        for (Provider p : Security.getProviders()) {
            if (!(p instanceof AndroidKeyStoreStandIn) && p.getService(type, algorithm) != null) return p;
        }
        throw new NoSuchAlgorithmException(type + "." + algorithm);
    }

    /** getDigests() throws when none were specified; that means no digest is authorized. */
    private static String[] digestsOf(KeyGenParameterSpec spec) {
        return spec.isDigestsSpecified() ? orEmpty(spec.getDigests()) : new String[0];
    }

    private static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values.clone();
    }

    // ---- certificates ----

    private static synchronized HeldCertificate[] attestationIssuers() {
        if (attestationRoot == null) {
            attestationRoot = new HeldCertificate.Builder().ecdsa256().certificateAuthority(1)
                .commonName("Stand-in Keystore Attestation Root").organizationalUnit("software").build();
            attestationIntermediate = new HeldCertificate.Builder().ecdsa256().certificateAuthority(0)
                .commonName("Stand-in Keystore Attestation").signedBy(attestationRoot).build();
        }
        return new HeldCertificate[] {attestationIntermediate, attestationRoot};
    }

    private static Certificate[] chainFor(KeyPair pair, byte[] challenge) {
        // The leaf ignores the certificate subject, serial number and validity dates of the
        // KeyGenParameterSpec, which Android writes into the certificate; here the subject is
        // always this common name and the certificate is valid from a day before now to ten years
        // on.
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().keyPair(pair).commonName("Android Keystore Key")
            .validityInterval(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1),
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3650));
        if (challenge == null) {
            return new Certificate[] {leaf.build().certificate()};
        }
        HeldCertificate[] issuers = attestationIssuers();
        StringBuilder hex = new StringBuilder();
        for (byte b : challenge) hex.append(String.format(Locale.ROOT, "%02x", b));
        X509Certificate cert = leaf.organizationalUnit(hex.toString()).signedBy(issuers[0]).build().certificate();
        return new Certificate[] {cert, issuers[0].certificate(), issuers[1].certificate()};
    }

    // ---- KeyStore ----

    private static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        @Override public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) throw new IllegalArgumentException("LoadStoreParameter not supported");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            Slot slot = SLOTS.get(alias);
            return slot == null ? null : slot.opaque;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Slot slot = SLOTS.get(alias);
            return slot == null || slot.chain == null ? null : slot.chain.clone();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Slot slot = SLOTS.get(alias);
            return slot == null || slot.chain == null ? null : slot.chain[0];
        }

        @Override public Date engineGetCreationDate(String alias) {
            Slot slot = SLOTS.get(alias);
            return slot == null ? null : new Date(slot.created.getTime());
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
            throw new KeyStoreException("Use setEntry with KeyProtection");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate-only entries are not supported by this stand-in");
        }

        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param)
            throws KeyStoreException {
            if (alias == null || entry == null) throw new NullPointerException();
            if (!(param instanceof KeyProtection)) throw new KeyStoreException("KeyProtection required");
            KeyProtection p = (KeyProtection) param;
            String[] blockModes = orEmpty(p.getBlockModes());
            if (entry instanceof KeyStore.SecretKeyEntry) {
                SecretKey key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                byte[] raw = key.getEncoded();
                if (raw == null) throw new KeyStoreException("Key material not exportable; cannot import");
                // Android's keystore also imports HMAC secret keys; here any secret key that is
                // not AES is refused.
                if (!"AES".equalsIgnoreCase(key.getAlgorithm())) throw new KeyStoreException("Only AES is imported");
                SLOTS.put(alias, new Slot(alias, new SecretKeySpec(raw, "AES"), null, raw.length * 8,
                    p.getPurposes(), (p.isDigestsSpecified() ? orEmpty(p.getDigests()) : new String[0]), orEmpty(p.getEncryptionPaddings()),
                    orEmpty(p.getSignaturePaddings()), blockModes, p.isRandomizedEncryptionRequired()));
            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) entry;
                if (pk.getPrivateKey().getEncoded() == null) throw new KeyStoreException("Key material not exportable");
                int size = pk.getPrivateKey() instanceof RSAKey
                    ? ((RSAKey) pk.getPrivateKey()).getModulus().bitLength()
                    : ((ECKey) pk.getPrivateKey()).getParams().getCurve().getField().getFieldSize();
                SLOTS.put(alias, new Slot(alias, pk.getPrivateKey(),
                    pk.getCertificateChain(), size, p.getPurposes(), (p.isDigestsSpecified() ? orEmpty(p.getDigests()) : new String[0]),
                    orEmpty(p.getEncryptionPaddings()), orEmpty(p.getSignaturePaddings()), blockModes,
                    p.isRandomizedEncryptionRequired()));
            } else {
                throw new KeyStoreException("Unsupported entry " + entry.getClass().getName());
            }
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) {
            Slot slot = SLOTS.get(alias);
            if (slot == null) return null;
            if (slot.opaque instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) slot.opaque);
            return new KeyStore.PrivateKeyEntry((PrivateKey) slot.opaque, slot.chain.clone());
        }

        @Override public void engineDeleteEntry(String alias) {
            SLOTS.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(SLOTS.keySet()));
        }

        @Override public boolean engineContainsAlias(String alias) {
            return SLOTS.containsKey(alias);
        }

        @Override public int engineSize() {
            return SLOTS.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return SLOTS.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Slot slot : SLOTS.values()) {
                if (slot.chain != null && slot.chain[0].equals(cert)) return slot.alias;
            }
            return null;
        }
    }

    // ---- generators ----

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported params class, expected KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    private static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private int size;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec s = requireSpec(params);
            int bits = s.getKeySize() == -1 ? 256 : s.getKeySize();
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + bits);
            }
            for (String mode : orEmpty(s.getBlockModes())) {
                if (!Arrays.asList("GCM", "CBC", "CTR", "ECB").contains(mode.toUpperCase(Locale.ROOT))) {
                    throw new InvalidAlgorithmParameterException("Unsupported block mode: " + mode);
                }
            }
            spec = s;
            size = bits;
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            byte[] raw = new byte[size / 8];
            RANDOM.nextBytes(raw);
            Slot slot = new Slot(spec.getKeystoreAlias(), new SecretKeySpec(raw, "AES"), null, size,
                spec.getPurposes(), digestsOf(spec), orEmpty(spec.getEncryptionPaddings()),
                orEmpty(spec.getSignaturePaddings()), orEmpty(spec.getBlockModes()), spec.isRandomizedEncryptionRequired());
            Arrays.fill(raw, (byte) 0);
            SLOTS.put(slot.alias, slot);
            return (SecretKey) slot.opaque;
        }
    }

    private static final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException(KeyGenParameterSpec.class.getName() + " required to initialize this KeyPairGenerator");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec s = requireSpec(params);
            AlgorithmParameterSpec extra = s.getAlgorithmParameterSpec();
            if ("EC".equals(algorithm)) {
                if (extra != null && !(extra instanceof ECGenParameterSpec)) {
                    throw new InvalidAlgorithmParameterException("EC needs ECGenParameterSpec");
                }
                // Android also accepts the "p-256", "p-384" and "p-521" spellings of these curves;
                // here only these four names pass, and any other name is refused.
                if (extra != null && !Arrays.asList("secp256r1", "prime256v1", "secp384r1", "secp521r1")
                    .contains(((ECGenParameterSpec) extra).getName())) {
                    throw new InvalidAlgorithmParameterException("Unsupported EC curve");
                }
            } else {
                int bits = s.getKeySize() == -1 ? 2048 : s.getKeySize();
                if (bits < 512 || bits > 8192) throw new InvalidAlgorithmParameterException("Unsupported RSA key size");
                if (extra != null && !(extra instanceof RSAKeyGenParameterSpec)) {
                    throw new InvalidAlgorithmParameterException("RSA needs RSAKeyGenParameterSpec");
                }
            }
            spec = s;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPair pair;
                int size;
                if ("EC".equals(algorithm)) {
                    ECGenParameterSpec curve = spec.getAlgorithmParameterSpec() instanceof ECGenParameterSpec
                        ? (ECGenParameterSpec) spec.getAlgorithmParameterSpec()
                        : new ECGenParameterSpec(curveFor(spec.getKeySize()));
                    KeyPairGenerator g = KeyPairGenerator.getInstance("EC", platform("KeyPairGenerator", "EC"));
                    g.initialize(curve, RANDOM);
                    pair = g.generateKeyPair();
                    size = ((ECKey) pair.getPublic()).getParams().getCurve().getField().getFieldSize();
                } else {
                    size = spec.getKeySize() == -1 ? 2048 : spec.getKeySize();
                    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", platform("KeyPairGenerator", "RSA"));
                    g.initialize(spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec
                        ? spec.getAlgorithmParameterSpec() : new RSAKeyGenParameterSpec(size, RSAKeyGenParameterSpec.F4), RANDOM);
                    pair = g.generateKeyPair();
                }
                Certificate[] chain = chainFor(pair, spec.getAttestationChallenge());
                Slot slot = new Slot(spec.getKeystoreAlias(), pair.getPrivate(), chain, size,
                    spec.getPurposes(), digestsOf(spec), orEmpty(spec.getEncryptionPaddings()),
                    orEmpty(spec.getSignaturePaddings()), orEmpty(spec.getBlockModes()),
                    spec.isRandomizedEncryptionRequired());
                SLOTS.put(slot.alias, slot);
                return new KeyPair(chain[0].getPublicKey(), (PrivateKey) slot.opaque);
            } catch (GeneralSecurityException e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }

        /**
         * Any size but 384 or 521, including an unset size of -1, silently gives P-256 here,
         * whereas Android checks the size against the curves it supports.
         */
        private static String curveFor(int bits) {
            if (bits == 384) return "secp384r1";
            if (bits == 521) return "secp521r1";
            return "secp256r1";
        }
    }

    // ---- KeyInfo ----

    private static KeyInfo info(Slot slot) {
        // A software keystore: outside secure hardware, security level SOFTWARE.
        return new KeyInfo(slot.alias, false, KeyProperties.ORIGIN_GENERATED, slot.keySize, null, null, null,
            slot.purposes, slot.encryptionPaddings.clone(), slot.signaturePaddings.clone(), slot.digests.clone(),
            slot.blockModes.clone(), false, 0, 0, false, false, false, false, false, false,
            KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
    }

    private static final class InfoFactory extends KeyFactorySpi {
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("To make a key pair in the keystore use KeyPairGenerator");
        }

        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("To import a key use KeyStore.setEntry with KeyProtection");
        }

        @SuppressWarnings("unchecked")
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!(key instanceof OpaqueKey) || key instanceof SecretKey) throw new InvalidKeySpecException("Not a keystore private key");
            if (!KeyInfo.class.equals(keySpec)) throw new InvalidKeySpecException("Key material is not exportable");
            // info reports ORIGIN_GENERATED for every key, imported ones included, where Android
            // reports ORIGIN_IMPORTED for a key put in with setEntry.
            return (T) info(((OpaqueKey) key).slot);
        }

        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Translation not supported");
        }
    }

    // ---- Cipher / Signature ----

    private static void requirePurpose(Slot slot, int purpose) throws InvalidKeyException {
        if ((slot.purposes & purpose) == 0) throw new InvalidKeyException("Incompatible purpose");
    }

    /** A CipherSpi that checks the key's rules and runs a JDK cipher on the private material. */
    private abstract static class Delegating extends CipherSpi {
        Cipher inner;

        abstract Cipher open(Slot slot, int mode, AlgorithmParameterSpec params) throws GeneralSecurityException;

        @Override protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException("Mode is fixed by the transformation");
        }

        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException("Padding is fixed by the transformation");
        }

        @Override protected int engineGetBlockSize() { return inner == null ? 0 : inner.getBlockSize(); }
        @Override protected int engineGetOutputSize(int len) { return inner.getOutputSize(len); }
        @Override protected byte[] engineGetIV() { return inner == null ? null : inner.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return inner == null ? null : inner.getParameters(); }

        private void start(int mode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
            Slot slot = slotOf(key);
            try {
                inner = open(slot, mode, params);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                start(mode, key, null);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            start(mode, key, params);
        }

        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("Pass an AlgorithmParameterSpec");
        }

        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return inner.update(in, off, len); }

        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
            return inner.update(in, off, len, out, outOff);
        }

        @Override protected void engineUpdateAAD(byte[] src, int off, int len) { inner.updateAAD(src, off, len); }
        @Override protected void engineUpdateAAD(ByteBuffer src) { inner.updateAAD(src); }

        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
            return inner.doFinal(in, off, len);
        }

        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return inner.doFinal(in, off, len, out, outOff);
        }
    }

    private static final class GcmCipher extends Delegating {
        @Override Cipher open(Slot slot, int mode, AlgorithmParameterSpec params) throws GeneralSecurityException {
            boolean encrypt = mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE;
            requirePurpose(slot, encrypt ? KeyProperties.PURPOSE_ENCRYPT : KeyProperties.PURPOSE_DECRYPT);
            if (!slot.has(slot.blockModes, KeyProperties.BLOCK_MODE_GCM)) throw new InvalidKeyException("Incompatible block mode");
            if (!slot.has(slot.encryptionPaddings, KeyProperties.ENCRYPTION_PADDING_NONE)) {
                throw new InvalidKeyException("Incompatible padding mode");
            }
            if (encrypt && params != null && slot.randomizedEncryption) {
                throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            if (!encrypt && params == null) throw new InvalidKeyException("IV required when decrypting");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (params == null) cipher.init(mode, slot.material, RANDOM);
            else cipher.init(mode, slot.material, params, RANDOM);
            return cipher;
        }
    }

    private static final class OaepCipher extends Delegating {
        @Override Cipher open(Slot slot, int mode, AlgorithmParameterSpec params) throws GeneralSecurityException {
            // Android also lets a keystore RSA private key unwrap in UNWRAP_MODE; here every mode
            // other than DECRYPT_MODE is refused.
            if (mode != Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("Keystore private keys only decrypt; encrypt with the certificate's public key");
            }
            requirePurpose(slot, KeyProperties.PURPOSE_DECRYPT);
            if (!slot.has(slot.encryptionPaddings, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)) {
                throw new InvalidKeyException("Incompatible padding mode");
            }
            if (!(params instanceof OAEPParameterSpec)) throw new InvalidAlgorithmParameterException("OAEPParameterSpec expected");
            OAEPParameterSpec oaep = (OAEPParameterSpec) params;
            if (!"MGF1".equalsIgnoreCase(oaep.getMGFAlgorithm())) throw new InvalidAlgorithmParameterException("MGF1 only");
            String mgf = ((MGF1ParameterSpec) oaep.getMGFParameters()).getDigestAlgorithm();
            if (!"SHA-1".equalsIgnoreCase(mgf) && !slot.has(slot.digests, mgf)) {
                throw new InvalidAlgorithmParameterException("MGF1 digest not authorized: " + mgf);
            }
            String digest = oaep.getDigestAlgorithm();
            if (!slot.has(slot.digests, digest)) throw new InvalidKeyException("Digest not authorized for key: " + digest);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(mode, slot.material, params, RANDOM);
            return cipher;
        }
    }

    private static final class EcdsaSignature extends SignatureSpi {
        private Signature inner;

        @Override protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            // Android's provider can also verify with a keystore key's public key; here
            // verification is refused, and because generateKeyPair hands out the certificate's
            // ordinary public key, the platform's own providers verify signatures instead.
            throw new InvalidKeyException("Verify with the certificate's public key");
        }

        @Override protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            Slot slot = slotOf(privateKey);
            requirePurpose(slot, KeyProperties.PURPOSE_SIGN);
            if (!slot.has(slot.digests, KeyProperties.DIGEST_SHA256)) throw new InvalidKeyException("Digest SHA-256 not authorized");
            if (!(slot.material instanceof ECPrivateKey)) throw new InvalidKeyException("Not an EC key");
            try {
                inner = Signature.getInstance("SHA256withECDSA");
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            inner.initSign((PrivateKey) slot.material, RANDOM);
        }

        @Override protected void engineUpdate(byte b) throws SignatureException { inner.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { inner.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return inner.sign(); }

        @Override protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("Not initialized for verification");
        }

        @SuppressWarnings("deprecation")
        @Override protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException("No parameters");
        }

        @SuppressWarnings("deprecation")
        @Override protected Object engineGetParameter(String param) {
            return null;
        }
    }
}
