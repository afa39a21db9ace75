/*
 * Base for upload-request IDocs. It defines the single SOURCE_SYS field, owns one AxsSapSender per
 * instance, and supplies the compile, dummy-setting and logging helpers that the concrete requests
 * share.
 */
package axs.wsm.sap.hrPdc.idocs.uploadRequests;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.idocs.uploads.UploadIdoc;
import axs.wsm.sap.sapInterface.idocs.Idoc;
import axs.wsm.sap.sapInterface.idocs.SapDataField;
import axs.wsm.sap.sapInterface.transmission.AxsSapSender;

import com.sap.conn.idoc.IDocDocument;

import org.apache.log4j.Logger;

public abstract class UploadRequestIdoc extends Idoc {

	protected final Logger logger = Logger.getLogger("sap.task.idoclistener");
	
	private final AxsSapSender sender;
	
	@Override
	protected SapDataField[] getInitializedFields() {
		return new SapDataField[] {
			new SapDataField("SOURCE_SYS", 10) 
		};
	}

	/**
	 * fields is replaced with the SOURCE_SYS definition after the super constructor runs, and the
	 * sender is built from the same parameters.
	 */
	public UploadRequestIdoc(SapParam param) {
		super(param);
		fields = getInitializedFields();
		sender = new AxsSapSender(param);
	}

	/**
	 * For example, (true, false, "marked") gives "records were NOT marked (they had to)", and
	 * (false, true, "deleted") gives "records were deleted (they had not to)".
	 */
	protected static String whatHappenedToRecords(boolean shouldHappen, boolean happened, String verb) {
		String obligation = shouldHappen ? "they had to" : "they had not to";
		return "records " + (happened ? "were " : "were NOT ") + verb + " (" + obligation + ")";
	}

	protected boolean isSendDummy() {
		return getSettings().isHaveToSendDummyIdoc();
	}

	/**
	 * The upload part fills the document first. Only then does the sender set the control part, on
	 * the same object that is returned.
	 */
	protected IDocDocument compileIdoc(IDocDocument idocDocument, UploadIdoc currentIdoc, String sourceSys, boolean dummy) throws Exception {
		IDocDocument uploadIdoc = currentIdoc.getCompiledIdoc(idocDocument, sourceSys, dummy);
		logger.debug("An IDOC was filled up");
		sender.setIdocControlPart(uploadIdoc);
		logger.info("The control part was set.");
		return uploadIdoc;
	}

	protected AxsSapSender getSender() {
		return sender;
	}

	protected void logSentIdoc(UploadIdoc currentIdoc, boolean markOk, boolean deleteOk) {
		logger.debug(" - " + whatHappenedToRecords(currentIdoc.isMarkExported(), markOk,   "marked")   + 
				       " - " + whatHappenedToRecords(currentIdoc.isDeleteExported(), deleteOk, "deleted") + "\n");
		logger.debug("Current IDOC was SENT!");
	}

}
