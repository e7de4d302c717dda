/*
 * Builds the app's feature set at start-up by constructing one instance of each feature module and
 * handing it to the shared AppCore through addModule. It also offers two file-name checks that
 * tell whether a file is a document this reader opens. registerModules keeps no state of its own:
 * each module is made on the spot and afterwards reached only through AppCore. Three registrations
 * depend on AppConfig: one needs SDK_INT of at least 15 and two need IS_BETA. The name checks look
 * only at the lower-cased end of the name, so they touch no file.
 */
package com.ralderia.config;

import com.ralderia.annot.circle.CircleAnnotModule;
import com.ralderia.annot.fileattachment.FileAttachmentAnnotModule;
import com.ralderia.annot.formfiller.FormFillerModule;
import com.ralderia.annot.formfiller.FormNavigationModule;
import com.ralderia.annot.ft.callout.FreeTextCalloutModule;
import com.ralderia.annot.ft.typewriter.FreeTextTypewriterModule;
import com.ralderia.annot.ink.EraserModule;
import com.ralderia.annot.ink.InkAnnotModule;
import com.ralderia.annot.inserttext.InsertTextModule;
import com.ralderia.annot.line.LineAnnotModule;
import com.ralderia.annot.link.LinkModule;
import com.ralderia.annot.multimedia.MultiMediaModule;
import com.ralderia.annot.polygon.PolygonModule;
import com.ralderia.annot.stamp.StampAnnotModule;
import com.ralderia.annot.text.TextModule;
import com.ralderia.annot.tm.highlight.HighlightModule;
import com.ralderia.annot.textmarkup.squiggly.SquigglyModule;
import com.ralderia.annot.tm.strikeout.StrikeoutModule;
import com.ralderia.annot.tm.underline.UnderlineModule;
import com.ralderia.app.AppCore;
import com.ralderia.doc.model.UndoRedoModule;
import com.ralderia.home.ad.ProductAdModule;
import com.ralderia.home.application.ApplicationModule;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.cloud.box.ZalteroCloudAccess;
import com.ralderia.home.cloud.box.ZalteroDriveStorage;
import com.ralderia.home.cloud.box.DropboxProvider;
import com.ralderia.home.cloud.onedrive.OneDriveBusinessServer;
import com.ralderia.home.help.HelpModule;
import com.ralderia.home.local.LocalModule;
import com.ralderia.home.migu.MiguModule;
import com.ralderia.home.photo2pdf.HM_Photo2PDFModule;
import com.ralderia.home.recent.RecentModule;
import com.ralderia.home.setting.SettingModule;
import com.ralderia.home.wifi.WifiHomeModule;
import com.ralderia.iab.upgrade.IabModule;
import com.ralderia.module.connectpdf.ConnectPdfModule2;
import com.ralderia.module.connectpdf.CtpMessageBoxModule;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.createpdf.CreatePdfModule;
import com.ralderia.module.editor.EditModule;
import com.ralderia.module.flatten.FLT_Module;
import com.ralderia.module.ioport.IOP_Module;
import com.ralderia.module.jscore.JSCoreModule;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.module.signature.SignatureModule;
import com.ralderia.module.splash.SplashModule;
import com.ralderia.module.textannot.TextAnnotModule;
import com.ralderia.read.screencapture.ScreenCaptureModule;
import com.ralderia.read.common.AutoFlipModule;
import com.ralderia.read.common.BrightnessModule;
import com.ralderia.read.common.PageTurnModule;
import com.ralderia.read.common.ReadSettingsModule;
import com.ralderia.read.common.ReadStatusModule;
import com.ralderia.read.common.ReaderTtsModule;
import com.ralderia.read.common.ScreenLockModule;
import com.ralderia.read.common.ShareModule;
import com.ralderia.read.common.readbackground.ReadBackgroundModule;
import com.ralderia.read.func.morecomments.MoreCommentsModule;
import com.ralderia.read.keyboard.KeyBoardModule;
import com.ralderia.read.panel.annot.AnnotPanelModule;
import com.ralderia.read.panel.attachment.AttachmentPanel;
import com.ralderia.read.panel.bookmark.BookmarkModule;
import com.ralderia.read.panel.common.PanelModule;
import com.ralderia.read.panel.officedoc.OfficeDocModule;
import com.ralderia.read.search.SearchModule;
import com.ralderia.read.multipletab.MultipleTabModule;
import com.ralderia.security.dsignature.DigitalSignatureModule;
import com.ralderia.security.pubkey.PubkeyModule;
import com.ralderia.security.rms.RmsModule;
import com.ralderia.security.standard.PasswordModule;

/**
 * Has only static members, so callers use it without creating an instance.
 */
public class ModuleRegistry {

	/**
	 * Must run after AppCore.getInstance() is usable, since every step goes through it; nothing
	 * here checks for an earlier registration, so a second call builds and adds a fresh instance
	 * of every module again.
	 */
	public static void registerModules() {

		// The calls run strictly in the order written, so the account and message-box modules
		// reach AppCore first; moving a block changes the order in which AppCore receives its
		// modules.
		ZalteroAccountModule accountModule = new ZalteroAccountModule();
		AppCore.getInstance().addModule(accountModule);

		CtpMessageBoxModule messageBox = new CtpMessageBoxModule();
		AppCore.getInstance().addModule(messageBox);

		// Splash
		SplashModule splashModule = new SplashModule();
		AppCore.getInstance().addModule(splashModule);
		// RecentModule
		RecentModule recentModule = new RecentModule();
		AppCore.getInstance().addModule(recentModule);

		// LocalModule
		LocalModule localModule = new LocalModule();
		AppCore.getInstance().addModule(localModule);

		// The cloud manager and the cloud file browser are added one after the other, followed by
		// the wifi, settings and help modules of the home screen.
		CloudManager cloudManager = new CloudManager();
		AppCore.getInstance().addModule(cloudManager);
		
		CloudFileBrowser cloudFileBrowser = new CloudFileBrowser();
		AppCore.getInstance().addModule(cloudFileBrowser);

		// WifiHomeModule
		WifiHomeModule wifiHomeModule = new WifiHomeModule();
		AppCore.getInstance().addModule(wifiHomeModule);
		
		// SettingsModule
		SettingModule settingModule = new SettingModule();
		AppCore.getInstance().addModule(settingModule);
		
		// HelpModule
		HelpModule helpModule = new HelpModule();
		AppCore.getInstance().addModule(helpModule);

		// BrightnessModule
		BrightnessModule brightnessModule = new BrightnessModule();
		// The reading-side modules follow: brightness, reading settings, screen lock, page turn,
		// read status and share, each a new instance built with no constructor arguments.
		AppCore.getInstance().addModule(brightnessModule);

		// ReadSettingsModule
		ReadSettingsModule readSettingsModule = new ReadSettingsModule();
		AppCore.getInstance().addModule(readSettingsModule);
		
		// ScreenLockModule
		ScreenLockModule screenLockModule = new ScreenLockModule();
		AppCore.getInstance().addModule(screenLockModule);
		
		// PageTurnModule
		PageTurnModule pageTurnModule = new PageTurnModule();
		AppCore.getInstance().addModule(pageTurnModule);

		// ReadStatusModule
		ReadStatusModule readStatusModule = new ReadStatusModule();
		AppCore.getInstance().addModule(readStatusModule);
		
		ShareModule shareModule = new ShareModule();
		AppCore.getInstance().addModule(shareModule);
		
		// SearchModule
		SearchModule searchModule = new SearchModule();
		// Search, bookmark and the common panel module are added before the link module and the
		// first cloud provider.
		AppCore.getInstance().addModule(searchModule);
		
		// BookmarkModule
		BookmarkModule bookmarkModule = new BookmarkModule();
		AppCore.getInstance().addModule(bookmarkModule);

		// PanelModule
		PanelModule panelModule = new PanelModule();
		AppCore.getInstance().addModule(panelModule);
		
		LinkModule linkAnnotation = new LinkModule();
		AppCore.getInstance().addModule(linkAnnotation);
		
		// Dropbox
		DropboxProvider dropbox = new DropboxProvider();
		AppCore.getInstance().addModule(dropbox);
		
		// The annotation panel is registered before the individual annotation tool modules, which
		// start with TextModule.
		AnnotPanelModule annotPanelModule = new AnnotPanelModule();
		AppCore.getInstance().addModule(annotPanelModule);
		
		TextModule textModule = new TextModule();
		AppCore.getInstance().addModule(textModule);
		
		/**注释*/
		HighlightModule highlightModule = new HighlightModule();
        // The highlight, ink, strikeout and underline modules are added in a row; each local
        // variable is used only for its own addModule call.
        AppCore.getInstance().addModule(highlightModule);
        
        InkAnnotModule inkModule = new InkAnnotModule();
        AppCore.getInstance().addModule(inkModule);
        
        StrikeoutModule strikeoutModule = new StrikeoutModule();
        AppCore.getInstance().addModule(strikeoutModule);
        
        UnderlineModule underlineModule = new UnderlineModule();
        AppCore.getInstance().addModule(underlineModule);
        
        TextAnnotModule textAnnotModule = new TextAnnotModule();
        AppCore.getInstance().addModule(textAnnotModule);

		// UndoRedoModule is registered here, after the first annotation modules; its own
		// loadModule fetches the read module and its reader view through AppCore.
		UndoRedoModule undoRedoModule = new UndoRedoModule();
        AppCore.getInstance().addModule(undoRedoModule);
        
        SignatureModule signModule = new SignatureModule();
        AppCore.getInstance().addModule(signModule);
        
        EraserModule eraserModule = new EraserModule();
        AppCore.getInstance().addModule(eraserModule);
        
        // The two Zaltero storage modules are added after the eraser and before the line and
        // squiggly annotation modules.
        ZalteroDriveStorage driveStorage = new ZalteroDriveStorage();
        AppCore.getInstance().addModule(driveStorage);
        
        ZalteroCloudAccess cloudAccess = new ZalteroCloudAccess();
        AppCore.getInstance().addModule(cloudAccess);
        
        LineAnnotModule lineModule = new LineAnnotModule();
        AppCore.getInstance().addModule(lineModule);
        
        SquigglyModule squiggly = new SquigglyModule();
        AppCore.getInstance().addModule(squiggly);

        // The shared-review module sits between the squiggly module and the two free-text modules,
        // typewriter first, then callout.
        ShareReviewModule shareReviewModule = new ShareReviewModule();
        AppCore.getInstance().addModule(shareReviewModule);
        
        // Free text Typewriter
        FreeTextTypewriterModule ftTypewriterModule = new FreeTextTypewriterModule();
        AppCore.getInstance().addModule(ftTypewriterModule);
        
        // Free text Callout
        FreeTextCalloutModule ftCalloutModule = new FreeTextCalloutModule();
        AppCore.getInstance().addModule(ftCalloutModule);
        
        //Password
        PasswordModule pwModule = new PasswordModule();
        // The password and public-key security modules are added together, ahead of the circle
        // annotation and form modules.
        AppCore.getInstance().addModule(pwModule);
        
		//PubKey
        PubkeyModule pkModule = new PubkeyModule();
        AppCore.getInstance().addModule(pkModule);
        
        //Circle
        CircleAnnotModule circleAnnotModule = new CircleAnnotModule();
        AppCore.getInstance().addModule(circleAnnotModule);
        
       //表单填写－表单跳转
        FormNavigationModule formNavModule = new FormNavigationModule();
        // Form navigation is registered before the form filler itself, and both come before
        // FLT_Module and IOP_Module.
        AppCore.getInstance().addModule(formNavModule);
        
        //表单填写－纯表单填写
        FormFillerModule formFillModule = new FormFillerModule();
        AppCore.getInstance().addModule(formFillModule);
        
        //表单压平
        FLT_Module flatModule = new FLT_Module();
        AppCore.getInstance().addModule(flatModule);
        
        //文档导入
        IOP_Module iopModule = new IOP_Module();
        AppCore.getInstance().addModule(iopModule);

		// Added only when the device's API level, read once into AppConfig.SDK_INT, is 15 or
		// higher; on older devices no instance of this module is made at all.
		if(AppConfig.SDK_INT >= 15) {
			//one drive business
			OneDriveBusinessServer oneDriveBusinessServer = new OneDriveBusinessServer();
			AppCore.getInstance().addModule(oneDriveBusinessServer);
		}
		
        // module: 截屏分享
		ScreenCaptureModule screenCaptureShare = new ScreenCaptureModule();
		AppCore.getInstance().addModule(screenCaptureShare);
		
		//文档模式--》office文档处理
		OfficeDocModule officeDocModule = new OfficeDocModule();
		AppCore.getInstance().addModule(officeDocModule);
		
		//图片转PDF
		HM_Photo2PDFModule photo2PdfModule = new HM_Photo2PDFModule();
		AppCore.getInstance().addModule(photo2PdfModule);

        // Added only while AppConfig.IS_BETA is true; that field starts as false and is not final,
        // so it must be set before this method runs for the module to be included.
        if (AppConfig.IS_BETA) {
            ConnectPdfModule2 connectPdfModule = new ConnectPdfModule2();
            AppCore.getInstance().addModule(connectPdfModule);
        }
        
        // 设置阅读背景颜色模式
        ReadBackgroundModule readBackgroundModule = new ReadBackgroundModule();
        AppCore.getInstance().addModule(readBackgroundModule);
        
        InsertTextModule insertTextModule = new InsertTextModule();
        AppCore.getInstance().addModule(insertTextModule);
        
        MoreCommentsModule moreCommentsModule = new MoreCommentsModule();
        AppCore.getInstance().addModule(moreCommentsModule);
        
        // MultipleTabModule
        MultipleTabModule multipleTabModule = new MultipleTabModule();
        AppCore.getInstance().addModule(multipleTabModule);
        
        StampAnnotModule stampAnnotModule = new StampAnnotModule();
        AppCore.getInstance().addModule(stampAnnotModule);
        
        PolygonModule polygonModule = new PolygonModule();
        AppCore.getInstance().addModule(polygonModule);

        DigitalSignatureModule digitalSignatureModule = new DigitalSignatureModule();
        AppCore.getInstance().addModule(digitalSignatureModule);        
        // RmsModule is built inline without a local, right after the digital signature module; the
        // result is the same as the other registrations.
        AppCore.getInstance().addModule(new RmsModule());

        FileAttachmentAnnotModule fileAttachment = new FileAttachmentAnnotModule();
        AppCore.getInstance().addModule(fileAttachment);        
        
        AttachmentPanel attachmentPanel = new AttachmentPanel();
        AppCore.getInstance().addModule(attachmentPanel);
        
        // Like the earlier IS_BETA check, the JavaScript core module is added only when IS_BETA is
        // true at the moment this line runs.
        if (AppConfig.IS_BETA) {
        	JSCoreModule jsCore = new JSCoreModule();
        	AppCore.getInstance().addModule(jsCore);  
        }
        
        // IabModule, KeyBoardModule, AutoFlipModule, ReaderTtsModule and MultiMediaModule follow,
        // each with its own new instance.
        IabModule iabModule = new IabModule();
        AppCore.getInstance().addModule(iabModule);
        
        KeyBoardModule keyBoardModule = new KeyBoardModule();
        AppCore.getInstance().addModule(keyBoardModule);  
        
        AutoFlipModule autoFlipModule = new AutoFlipModule();
        AppCore.getInstance().addModule(autoFlipModule); 
        
        ReaderTtsModule readerTtsModule = new ReaderTtsModule();
        AppCore.getInstance().addModule(readerTtsModule);
        
        //MultiMediaModule 
        MultiMediaModule multiMediaModule = new MultiMediaModule();
        AppCore.getInstance().addModule(multiMediaModule);

		// Ads
		ProductAdModule adModule = new ProductAdModule();
		AppCore.getInstance().addModule(adModule);

		// CreatePdf
		CreatePdfModule createPdfModule = new CreatePdfModule();
		AppCore.getInstance().addModule(createPdfModule);

		// The application module is added after the ad and create-PDF modules, and EditModule
		// comes last of all.
		ApplicationModule applicationModule = new ApplicationModule();
		AppCore.getInstance().addModule(applicationModule);

		// Bookstore tab (loads itself only on a CN locale)
		MiguModule miguModule = new MiguModule();
		AppCore.getInstance().addModule(miguModule);

		EditModule editModule = new EditModule();
		AppCore.getInstance().addModule(editModule);
	}
		
	/**
	 * Returns true when the lower-cased name ends with any entry of the suffix table; a null name
	 * throws NullPointerException at toLowerCase.
	 */
	public static boolean isSupportedDocument(String fileName) {
		// The table is rebuilt on every call, and its entries have no leading dot, so a name such
		// as "mypdf" matches just as "file.pdf" does.
		String formats[] = new String[3];
		formats[0] = new String("pdf");
		formats[1] = new String("ppdf");
		formats[2] = new String("ofd");
		boolean bType = false;
		// Stops at the first matching suffix; for example "Scan.OFD" lower-cases to "scan.ofd",
		// fails "pdf" and "ppdf", matches "ofd" at index 2, and the method returns true.
		for (int i = 0; i < formats.length; i++) {
			if (fileName.toLowerCase().endsWith(formats[i])) {
				bType = true;
				break;
			}
		}

		return bType;
	}
	
	/**
	 * Same suffix test with only "pdf" and "ofd"; since a name ending in "ppdf" also ends in
	 * "pdf", this method and isSupportedDocument give the same answer for every name.
	 */
	public static boolean isPdfOrOfd(String fileName){

		// The name is lower-cased separately for each test, so "BOOK.Pdf" becomes "book.pdf" and
		// returns true at once.
		if (fileName.toLowerCase().endsWith("pdf")){
			return true;
		}else if (fileName.toLowerCase().endsWith("ofd")){
			return true;
		}else {
			return false;
		}
	}
}
