/*
 * Wraps the platform crypto providers behind static helpers that never throw for expected crypto
 * failures and instead return an LslResult with an LslError code and, on success, a value:
 * MD5/SHA-256/SHA-512 digests, Blowfish encryption and decryption keyed by an MD5 hash, raw RSA
 * decryption with a PEM public key, and SHA384withRSA signature checks. Each engine is created
 * lazily once per thread and reused. RSA decryption and verification both share parsePublicKey.
 * The Blowfish path first runs the shared digest helper to derive its key.
 */
package shdd.android.components.licensing;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class CryptoUtils
{
	/**
	 * One engine per thread and algorithm, because MessageDigest, Cipher, Signature and KeyFactory
	 * instances are stateful and not meant to be shared across threads; each is created on first
	 * use in that thread and then reused, so every use must fully re-init or finish the engine.
	 */
	private static ThreadLocal<KeyFactory> keyFactories = new ThreadLocal<KeyFactory>();
	private static ThreadLocal<Signature> signatures = new ThreadLocal<Signature>();
	private static ThreadLocal<MessageDigest> md5Digests = new ThreadLocal<MessageDigest>();
	private static ThreadLocal<MessageDigest> sha512Digests = new ThreadLocal<MessageDigest>();
	private static ThreadLocal<MessageDigest> sha256Digests = new ThreadLocal<MessageDigest>();
	private static ThreadLocal<Cipher> rsaCiphers = new ThreadLocal<Cipher>();
	private static ThreadLocal<Cipher> blowfishCiphers = new ThreadLocal<Cipher>();

	/**
	 * Derives the key through digest, then runs a single Blowfish doFinal over all of data; a
	 * failed digest result is handed back as is, a missing cipher gives ALGORITHM_UNAVAILABLE, and
	 * any init or doFinal failure gives the caller's error code.
	 */
	private static LslResult blowfishCrypt(
		boolean encrypt,
		int error,
		String key,
		byte[] data,
		Object envCallback)
	{
		// the cipher key is the MD5 of the key string followed by a zero byte
		final LslResult keyResult =
			digest(md5Digests, "MD5", LslError.DIGEST_FAILED, true, key.getBytes(), envCallback);

		byte[] keyHash = null;
		final LslResult keyHashResult;

		if (	keyResult.getCode() == LslError.SUCCESS &&
			keyResult.getValue() instanceof byte[] )
		{
			keyHash = (byte[])keyResult.getValue();
			keyHashResult = null;
		}
		else
			keyHashResult = keyResult;

		final LslResult instanceResult;
		final Cipher cipher;

		// Reached when the MD5 step failed, or when it returned no byte array; no cipher is
		// created in that case.
		if ((keyHashResult != null) || (keyHash == null))
		{
			instanceResult = (keyHashResult == null) ?
				new LslResult(error, null) : keyHashResult;
		}
		else
			instanceResult = null;

		if (instanceResult == null)
		{
			Cipher tmp = null;

			try
			{
				tmp = blowfishCiphers.get();
				if (tmp == null)
					blowfishCiphers.set(tmp = Cipher.getInstance("BLOWFISH/ECB/NoPadding"));
			}
			catch (NoSuchAlgorithmException | NoSuchPaddingException e)
			{
				tmp = null;
			}

			if (tmp == null)
			{
				cipher = null;

				return new LslResult(LslError.ALGORITHM_UNAVAILABLE, null);
			}
			else
				cipher = tmp;
		}
		else
		{
			cipher = null;

			return instanceResult;
		}

		final LslResult cryptoResult;
		final byte[] cryptoOutput;

		if (cipher == null)
		{
			return new LslResult(error, null);
		}
		else
		{
			byte[] tmp = null;

			try
			{
				// With ECB and NoPadding the input length must be a multiple of the 8-byte
				// Blowfish block: 16 bytes pass, 10 bytes make doFinal throw
				// IllegalBlockSizeException and the call returns the error code.
				cipher.init(
					(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE),
					new SecretKeySpec(keyHash, "BLOWFISH") );

				tmp = cipher.doFinal(data);
			}
			catch (
					InvalidKeyException
				|	IllegalBlockSizeException
				|	BadPaddingException
				|	IllegalArgumentException
				|	IllegalStateException e )
			{
				tmp = null;
			}

			if (tmp == null)
			{
				cryptoOutput = null;

				cryptoResult = new LslResult(error, null);
			}
			else
			{
				cryptoOutput = tmp;

				cryptoResult = null;
			}
		}

		// Only a non-null doFinal output becomes SUCCESS with the raw bytes as value.
		return
			(cryptoResult != null) ?
				cryptoResult : (
					(cryptoOutput == null) ?
					new LslResult(error, null) :
					new LslResult(LslError.SUCCESS, cryptoOutput) );
	}

	/**
	 * Both wrappers report any cipher failure as CIPHER_FAILED.
	 */
	static LslResult blowfishDecrypt(
		String key,
		byte[] data,
		Object envCallback)
	{
		return
			blowfishCrypt(
				false,
				LslError.CIPHER_FAILED,
				key,
				data,
				envCallback );
	}

	static LslResult blowfishEncrypt(
		String key,
		byte[] data,
		Object envCallback)
	{
		return
			blowfishCrypt(
				true,
				LslError.CIPHER_FAILED,
				key,
				data,
				envCallback );
	}

	static LslResult sha256(
		byte[] data,
		Object envCallback)
	{
		return
			digest(
				sha256Digests,
				"SHA-256",
				LslError.DIGEST_FAILED,
				false,
				data,
				envCallback );
	}

	static LslResult sha512(
		byte[] data,
		Object envCallback)
	{
		return
			digest(
				sha512Digests,
				"SHA-512",
				LslError.DIGEST_FAILED,
				false,
				data,
				envCallback );
	}

	/**
	 * Hashes data with the cached engine for this thread; strZero appends one zero byte after the
	 * data, which is how the Blowfish key is built. No exception beyond a missing algorithm is
	 * caught here.
	 */
	private static LslResult digest(
		ThreadLocal<MessageDigest> pdigest,
		String digestAlgoName,
		int error,
		boolean strZero,
		byte[] data,
		Object envCallback)
	{
		final MessageDigest digest;

		MessageDigest tmp = null;

		try
		{
			tmp = pdigest.get();
			if (tmp == null)
				pdigest.set(tmp = MessageDigest.getInstance(digestAlgoName));
		}
		catch (NoSuchAlgorithmException e)
		{
			tmp = null;
		}

		if (tmp == null)
		{
			digest = null;

			return new LslResult(LslError.ALGORITHM_UNAVAILABLE, null);
		}
		else
			digest = tmp;

		final byte[] outputDigest;

		if (digest == null)
			return new LslResult(error, null);
		else
		{
			digest.update(data);
			if (strZero) digest.update(new byte[]{0});

			// digest() also resets the engine, so the next call on this thread starts clean.
			outputDigest = digest.digest();
		}

		return
			(outputDigest != null) ?
			new LslResult(LslError.SUCCESS, outputDigest) :
			new LslResult(error, null);
	}

	/**
	 * Returns null on success with the key in outputK[0], otherwise an error result; on the
	 * bad-header path outputK[0] is set to null, and on the exception paths it is left as the
	 * caller initialised it.
	 */
	private static LslResult parsePublicKey(
		String publicKey,
		PublicKey[] outputK)
	{
		final KeyFactory keyFactory;
		final KeySpec keySpec;
		final PublicKey key;

		final String txt = publicKey.trim();
		final String inner;
		final LslResult parseResult;

		// The header must be followed directly by a newline, so a header followed by a carriage
		// return or a space fails as INVALID_FORMAT.
		if (	(txt.startsWith("-----BEGIN PUBLIC KEY-----\n")) &&
			(txt.endsWith("-----END PUBLIC KEY-----")) )
		{
			// 27 is the header plus its newline and 24 is the footer, so only the Base64 body
			// between them is kept.
			inner = txt.substring(27, txt.length() - 24);
			parseResult = null;
		}
		else
		{
			inner = null;
			parseResult = new LslResult(LslError.INVALID_FORMAT, null);
		}

		KeyFactory tmp;

		if (parseResult == null)
		{
			try
			{
				tmp = keyFactories.get();
				if (tmp == null)
					keyFactories.set(tmp = KeyFactory.getInstance("RSA"));
			}
			catch (NoSuchAlgorithmException e)
			{
				tmp = null;
				return new LslResult(LslError.ALGORITHM_UNAVAILABLE, null);
			}

			try
			{
				if (tmp == null)
				{
					keySpec = null;
					keyFactory = null;

					return new LslResult(LslError.ALGORITHM_UNAVAILABLE, null);
				}

				keyFactory = tmp;
				// Malformed Base64 makes decode throw IllegalArgumentException, caught below as
				// INVALID_FORMAT together with a bad key encoding.
				keySpec =
					new X509EncodedKeySpec(
						Base64.decode(inner, Base64.DEFAULT) );

				key = keyFactory.generatePublic(keySpec);
			}
			catch (IllegalArgumentException | InvalidKeySpecException e)
			{
				return new LslResult(LslError.INVALID_FORMAT, null);
			}
		}
		else
		{
			key = null;
		}

		outputK[0] = key;
		return parseResult;
	}

	static LslResult md5(
		byte[] data,
		Object envCallback)
	{
		return
			digest(
				md5Digests,
				"MD5",
				LslError.DIGEST_FAILED,
				false,
				data,
				envCallback );
	}

	/**
	 * Applies the public key in decrypt mode with no padding, so the result is the raw RSA value
	 * with its leading zeros removed; errors while parsing the key are returned as they are.
	 */
	static LslResult rsaDecrypt(
		String publicKey,
		byte[] data,
		Object envCallback)
	{
		final PublicKey[] outputK = new PublicKey[]{null};
		final LslResult pkResult = parsePublicKey(publicKey, outputK);
		final PublicKey pk;

		// Guards the case where parsing reported success but produced no key.
		if (	(pkResult == null) &&
			(outputK[0] == null)  )
		{
			return new LslResult(LslError.RSA_DECRYPT_FAILED, null);
		}
		else
			pk = outputK[0];


		if (pkResult != null)
		{
			return pkResult;
		}
		else
		{
			final Cipher cipher;
			Cipher tmp = null;

			try
			{
				tmp = rsaCiphers.get();
				if (tmp == null)
					rsaCiphers.set(tmp = Cipher.getInstance("RSA/NONE/NoPadding"));
			}
			catch (NoSuchAlgorithmException | NoSuchPaddingException e)
			{
				tmp = null;
			}

			if (tmp == null)
			{
				cipher = null;

				return new LslResult(LslError.ALGORITHM_UNAVAILABLE, null);
			}
			else
				cipher = tmp;

			final byte[] texto;

			try
			{
				cipher.init(Cipher.DECRYPT_MODE, pk);
				texto = cipher.doFinal(data);
			}
			catch (
					InvalidKeyException
				|	IllegalBlockSizeException
				|	BadPaddingException
				|	IllegalStateException e )
			{
				return new LslResult(LslError.RSA_DECRYPT_FAILED, null);
			}

			// unpadded RSA output keeps its leading zero bytes; skip them
			int start = 0;

			if (texto != null)
			{
				// For example, texto {0, 0, 0x41, 0x42} gives start 2 and a result of {0x41,
				// 0x42}; an all-zero output yields an empty array.
				while ((start < texto.length) && (texto[start] == 0))
					start++;
			}

			return (texto != null) ?
				new LslResult(LslError.SUCCESS, Arrays.copyOfRange(texto, start, texto.length)) :
				new LslResult(LslError.RSA_DECRYPT_FAILED, null);
		}
	}

	/**
	 * SUCCESS means the check ran, not that it passed: the value is a Boolean that is false for a
	 * mismatched signature. Bad Base64 in the signature gives INVALID_FORMAT, and key or signature
	 * engine errors give SIGNATURE_FAILED.
	 */
	static LslResult verifySignature(
		String publicKey,
		String data,
		String signature,
		Object envCallback)
	{
		final PublicKey[] outputK = new PublicKey[]{null};
		final LslResult pkResult = parsePublicKey(publicKey, outputK);
		final PublicKey pk;

		if (	(pkResult == null) &&
			(outputK[0] == null)  )
		{
			return new LslResult(LslError.SIGNATURE_FAILED, null);
		}
		else
			pk = outputK[0];

		final Signature currentSignature;

		if (pkResult != null)
		{
			return pkResult;
		}
		else
		{
			Signature tmp = null;

			try
			{
				tmp = signatures.get();
				if (tmp == null)
					signatures.set(tmp = Signature.getInstance("SHA384withRSA"));
			}
			catch (NoSuchAlgorithmException e)
			{
				tmp = null;
			}

			if (tmp == null)
			{
				currentSignature = null;

				return new LslResult(LslError.ALGORITHM_UNAVAILABLE, null);
			}
			else
				currentSignature = tmp;
		}

		final boolean v;

		try
		{
			currentSignature.initVerify(pk);
			// getBytes uses the platform default charset, so the signer must have encoded the same
			// text the same way.
			currentSignature.update(data.getBytes());

			v = currentSignature.verify(
				Base64.decode(signature, Base64.NO_WRAP) );
		}
		catch (IllegalArgumentException e)
		{
			return new LslResult(LslError.INVALID_FORMAT, null);
		}
		catch (InvalidKeyException | SignatureException e)
		{
			return new LslResult(LslError.SIGNATURE_FAILED, null);
		}

		return new LslResult(LslError.SUCCESS, v);
	}
}
