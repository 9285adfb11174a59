package gov.zalvevel.geps.common.ccf;

/**
 * The default TransferEventHandler (Constant.DEFAULT_EVENT_HANDLER_CLASS):
 * it keeps the logging hooks of TransferEventHandler.
 */
public class FileTransferEvent extends TransferEventHandler {
}
