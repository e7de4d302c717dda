package com.ralderia.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.account.MailRegistSuccessActivity;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.start.StartApp;
import com.ralderia.view.menu.MenuPanelView;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import server.account.AccountServer;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.DecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandlerFactory;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** What the security tests do as a user: open a PDF, choose reader menu items, answer dialogs. */
public class SecurityRun {

	/** a key pair and its self-signed certificate, as a user's key file holds them */
	public static class Key {
		public final KeyPair pair;
		public final X509Certificate cert;

		public Key(String name) throws Exception {
			Security.addProvider(new BouncyCastleProvider());
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			pair = g.generateKeyPair();
			X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
			X500Principal dn = new X500Principal("CN=" + name + ", EMAILADDRESS=" + name.toLowerCase() + "@example.com");
			cg.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
			cg.setIssuerDN(dn);
			cg.setSubjectDN(dn);
			cg.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
			cg.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
			cg.setPublicKey(pair.getPublic());
			cg.setSignatureAlgorithm("SHA1withRSA");
			cert = cg.generate(pair.getPrivate(), "BC");
		}

		/** the certificate alone, DER (.cer) */
		public File cer(File file) throws Exception {
			FileOutputStream out = new FileOutputStream(file);
			out.write(cert.getEncoded());
			out.close();
			return file;
		}

		/** key and certificate in a PKCS#12 file (.pfx) */
		public File pfx(File file, String password) throws Exception {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("key", pair.getPrivate(), password.toCharArray(), new Certificate[] {cert});
			FileOutputStream out = new FileOutputStream(file);
			ks.store(out, password.toCharArray());
			out.close();
			return file;
		}
	}

	/**
	 * Signs up in the account dialog in front (the one a purchase asks for first), against the
	 * local account server; the account keeps its access token.
	 */
	public static void signUp(String email) throws Exception {
		AccountUi.signUpInDialog(dialog(), "Tester", email, "secret123");
	}

	/**
	 * Reads certificate-protected PDFs (Adobe.PubSec) in PDFBox with a private key, as the PDF
	 * spec has it: the recipient envelope gives the seed, the file key is SHA-1 over the seed and
	 * the recipients.
	 */
	public static class PrivateKeyHandler extends SecurityHandler {
		static PrivateKey key;

		/** the file read by PDFBox with this handler and the key */
		public static PDDocument load(File file, PrivateKey privateKey) throws Exception {
			key = privateKey;
			Field f = SecurityHandlerFactory.class.getDeclaredField("nameToHandler");
			f.setAccessible(true);
			Map<String, Class<?>> names = (Map<String, Class<?>>) f.get(SecurityHandlerFactory.INSTANCE);
			Class<?> engine = names.put("Adobe.PubSec", PrivateKeyHandler.class);
			try {
				return PDDocument.load(file);
			} finally {
				names.put("Adobe.PubSec", engine);
			}
		}

		@Override
		public void prepareDocumentForEncryption(PDDocument doc) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void prepareForDecryption(PDEncryption encryption, COSArray ids, DecryptionMaterial material) throws IOException {
			try {
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				byte[] plain = null;
				for (int i = 0; i < encryption.getRecipientsLength(); i++) {
					byte[] recipient = encryption.getRecipientStringAt(i).getBytes();
					if (plain == null) {
						RecipientInformation r = (RecipientInformation) new CMSEnvelopedData(recipient).getRecipientInfos().getRecipients().iterator().next();
						plain = r.getContent(key, "BC");
						sha1.update(plain, 0, 20);
					}
					sha1.update(recipient);
				}
				byte[] fileKey = new byte[encryption.getLength() / 8];
				System.arraycopy(sha1.digest(), 0, fileKey, 0, fileKey.length);
				setEncryptionKey(fileKey);
				setKeyLength(encryption.getLength());
				setCurrentAccessPermission(new AccessPermission(((plain[20] & 0xff) << 24) | ((plain[21] & 0xff) << 16) | ((plain[22] & 0xff) << 8) | (plain[23] & 0xff)));
			} catch (Exception e) {
				throw new IOException("the key does not open the document", e);
			}
		}
	}

	/** writes a PDF certificate-protected for the recipient (Adobe.PubSec, adbe.pkcs7.s4, RC4 128), all permissions */
	public static File protectFor(File file, X509Certificate recipient) throws Exception {
		byte[] seed = new byte[20];
		new SecureRandom().nextBytes(seed);
		byte[] envelope = new byte[24];
		System.arraycopy(seed, 0, envelope, 0, 20);
		envelope[20] = envelope[21] = envelope[22] = envelope[23] = (byte) 0xff;
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		g.addKeyTransRecipient(recipient);
		final byte[] blob = g.generate(new CMSProcessableByteArray(envelope), CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC").getEncoded();
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(seed);
		sha1.update(blob);
		final byte[] key = new byte[16];
		System.arraycopy(sha1.digest(), 0, key, 0, 16);
		PDDocument doc = PDDocument.load(file);
		PDEncryption enc = new PDEncryption();
		enc.setSecurityHandler(new SecurityHandler() {
			{
				setEncryptionKey(key);
				setKeyLength(128);
			}

			@Override
			public boolean hasProtectionPolicy() {
				return true;
			}

			@Override
			public void prepareDocumentForEncryption(PDDocument d) throws IOException {
				PDEncryption e = new PDEncryption();
				e.setFilter("Adobe.PubSec");
				e.setSubFilter("adbe.pkcs7.s4");
				e.setVersion(2);
				e.setLength(128);
				e.setRecipients(new byte[][] {blob});
				d.getDocument().setEncryptionDictionary(e.getCOSObject());
			}

			@Override
			public void prepareForDecryption(PDEncryption e, COSArray ids, DecryptionMaterial m) {
				throw new UnsupportedOperationException();
			}
		});
		doc.setEncryptionDictionary(enc);
		doc.save(file);
		doc.close();
		return file;
	}

	/**
	 * Signs the PDF in a signature field on page 1 (box 36,36 216x72): detached PKCS#7 over the
	 * byte ranges, SHA-1, no signed attributes.
	 */
	public static File signed(File file, final Key key) throws Exception {
		PDDocument doc = PDDocument.load(file);
		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		signature.getCOSObject().setString(COSName.M, "D:20240102030405Z");
		doc.addSignature(signature, new SignatureInterface() {
			public byte[] sign(InputStream content) throws IOException {
				try {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = content.read(buf)) > 0; )
						data.write(buf, 0, n);
					CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
					gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
							.setDirectSignature(true).build(new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(key.pair.getPrivate()), key.cert));
					gen.addCertificates(new JcaCertStore(Arrays.asList(key.cert)));
					return gen.generate(new CMSProcessableByteArray(data.toByteArray()), false).getEncoded();
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		});
		PDAnnotationWidget widget = doc.getSignatureFields().get(0).getWidgets().get(0);
		widget.setRectangle(new PDRectangle(36, 36, 216, 72));
		widget.getCOSObject().setNeedToBeUpdated(true);
		FileOutputStream out = new FileOutputStream(new File(file.getPath() + ".signed"));
		doc.saveIncremental(out);
		out.close();
		doc.close();
		new File(file.getPath() + ".signed").renameTo(file);
		return file;
	}

	/** the text of the PDF's pages */
	public static String text(PDDocument doc) throws IOException {
		return new PDFTextStripper().getText(doc).trim();
	}

	/** opens the file in the reader as a file manager would */
	public static Activity open(Application app, File file) throws Exception {
		return StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
	}

	/** taps the reader's more button and then the menu item with that text */
	public static void menu(Activity reader, String item) throws Exception {
		openMenu(reader);
		View panel = ((MenuPanelView) AppCore.getInstance().getReadModule().getHost().getMenuManager()).getPanelView();
		click(panel, item);
	}

	static void openMenu(Activity reader) throws Exception {
		View more = find(reader.getWindow().getDecorView(), new Callable1() {
			public boolean is(View v) {
				return v instanceof ImageView && ((ImageView) v).getDrawable() != null
						&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable._30500_rd_bar_more_selector;
			}
		});
		clickUp(more);
		StartApp.settle();
	}

	/** taps the reader's more button and then the item with that id in the menu group */
	public static void menuItem(Activity reader, int group, int id) throws Exception {
		openMenu(reader);
		tap(null, ((MenuPanelView) AppCore.getInstance().getReadModule().getHost().getMenuManager()).getGroup(group).getItem(id).getContentView(), 0);
		StartApp.settle();
	}

	/** taps the view showing that drawable */
	public static void clickImage(View root, final int drawable) throws Exception {
		View v = find(root, new Callable1() {
			public boolean is(View v) {
				return v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null
						&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable;
			}
		});
		clickUp(v);
		StartApp.settle();
	}

	/** the view, or the first parent, that takes clicks, or the row of a list that holds it */
	static void clickUp(View v) {
		while (v != null && !v.isClickable() && v.getParent() instanceof View) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				tap(list, v, list.getPositionForView(v));
				return;
			}
			v = (View) v.getParent();
		}
		tap(null, v, 0);
	}

	/**
	 * A finger's tap on the view, or, given a list, on its row at that position. A disabled view,
	 * list or row fails the test: a device runs no listener then, where performClick would.
	 */
	static void tap(AdapterView<?> list, View v, int position) {
		if (list == null ? !v.isEnabled() : !list.isEnabled() || list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position))
			throw new AssertionError("disabled: " + (list == null ? v : "row " + position + " of " + list));
		if (list == null)
			v.performClick();
		else
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	public static void click(View root, final String text) throws Exception {
		View v = find(root, new Callable1() {
			public boolean is(View v) {
				return v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString());
			}
		});
		if (v == null)
			throw new AssertionError("no " + text + " in " + StartApp.texts(root, new ArrayList<String>()));
		clickUp(v);
		StartApp.settle();
	}

	public interface Callable1 {
		boolean is(View v);
	}

	public static View find(View v, Callable1 test) {
		if (test.is(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), test);
				if (f != null)
					return f;
			}
		return null;
	}

	public static List<EditText> edits(View v, List<EditText> out) {
		if (v instanceof EditText && v.isShown())
			out.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				edits(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** the dialog in front */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public static List<String> dialogTexts() {
		Dialog d = dialog();
		return d == null ? new ArrayList<String>() : StartApp.texts(d.getWindow().getDecorView(), new ArrayList<String>());
	}

	/** taps a child row of the expandable list in the view; -1 counts from the end */
	public static void clickChild(View root, int group, int child) throws Exception {
		ExpandableListView list = (ExpandableListView) find(root, new Callable1() {
			public boolean is(View v) {
				return v instanceof ExpandableListView;
			}
		});
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		if (group < 0)
			group += adapter.getGroupCount();
		if (child < 0)
			child += adapter.getChildrenCount(group);
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		tap(list, list, flat);
		StartApp.settle();
	}

	/** closes the dialog in front, as back does */
	public static void closeDialog() throws Exception {
		Dialog d = dialog();
		if (d != null)
			d.dismiss();
		StartApp.settle();
	}

	/**
	 * The sign-in screen the reader opened comes to the front and the reader stops; a new account
	 * signs up by mail, becomes a VIP and signs in, and the reader starts again.
	 */
	public static void signInAsVip(Activity reader, AccountServer server, String nick, String mail) throws Exception {
		final VipLoginActivity login = AccountUi.open(VipLoginActivity.class, AccountUi.started(reader, VipLoginActivity.class).intent);
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(reader);
		system.callActivityOnStop(reader);
		AccountUi.click(login, R.id.activity_loginchoose_phonemail_rl);
		AccountUi.click(login, R.id.activity_login_regist_tv);
		AccountUi.type(login, R.id.activity_regist_nick_et, nick);
		AccountUi.type(login, R.id.activity_regist_phonemail_et, mail);
		AccountUi.type(login, R.id.activity_regist_password_et, "secret123");
		AccountUi.click(login, R.id.activity_regist_regist_tv);
		ShadowActivity.IntentForResult done = AccountUi.started(login, MailRegistSuccessActivity.class);
		MailRegistSuccessActivity mailPage = AccountUi.open(MailRegistSuccessActivity.class, done.intent);
		AccountUi.click(mailPage, R.id.activity_mail_regist_login_tv);
		shadowOf(login).receiveResult(done.intent, shadowOf(mailPage).getResultCode(), null);
		StartApp.settle();
		server.grantVip(mail, "2030-01-31 00:00:00");
		AccountUi.type(login, R.id.activity_login_phonemail_et, mail);
		AccountUi.type(login, R.id.activity_login_password_et, "secret123");
		AccountUi.click(login, R.id.activity_login_login_tv);
		AccountUi.waitFor("sign-in", () -> login.isFinishing());
		system.callActivityOnRestart(reader);
		system.callActivityOnStart(reader);
		system.callActivityOnResume(reader);
		StartApp.settle();
	}

	/** types the texts into the edit fields of the dialog in front and taps the button */
	public static void answer(String button, String... texts) throws Exception {
		Dialog d = dialog();
		if (d == null)
			throw new AssertionError("no dialog");
		List<EditText> fields = edits(d.getWindow().getDecorView(), new ArrayList<EditText>());
		for (int i = 0; i < texts.length; i++)
			fields.get(i).setText(texts[i]);
		click(d.getWindow().getDecorView(), button);
	}
}
