// Stand-in for the host acquisition program that embeds the SDT server, which is not part of this
// project: it starts ProtocolServer on a port, serves one client after another, and answers each
// action from its own state.
package host;

import java.io.File;
import java.lang.management.ManagementFactory;

import fr.m2m.commandtest.actions.ActionGetInt;
import fr.m2m.commandtest.actions.ActionGetString;
import fr.m2m.commandtest.actions.ActionSendCommandGUI;
import fr.m2m.commandtest.actions.ActionSetBoolean;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IProtocolCommandGuiServerEvents;
import fr.m2m.commandtest.protocol.server.ProtocolServer;

public class SdtHostStandIn implements IProtocolCommandGuiServerEvents {

	private static final String	SOFTWARE_VERSION = "1.0";
	private static final String	SOFTWARE_DATE = "2026-12-12";

	private boolean				signalFrozenMode = false;
	private boolean				autoCloseOnError = false;

	// Usage: SdtHostStandIn [port], 40200 by default
	public static void main(final String[] args) throws InterruptedException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 40200;
		final ProtocolServer server = new ProtocolServer(new SdtHostStandIn());

		// Once a connection has ended, wait for the next client
		while (true) {
			if (!server.isConnected() && !server.connect(port, () -> true)) {
				System.out.println("SDT host stand-in: cannot listen on port " + port);
				return;
			}
			Thread.sleep(100);
		}
	}

	@Override
	public EnumActionErrCode processAction(final IAction<?, ?> action) {
		final String home = System.getProperty("user.dir");

		switch (action.getActionType()) {
			case SEND_COMMAND_GUI: {
				final ActionSendCommandGUI command = (ActionSendCommandGUI) action;
				System.out.println("GUI command: " + command.getParameter());
				if (command.getParameter().trim().isEmpty()) {
					command.setCause("Empty GUI command");
					command.setResult(false);
					return EnumActionErrCode.FAILED;
				}
				command.setResult(true);
				break;
			}
			case SET_SIGNAL_FROZEN_MODE:
				signalFrozenMode = ((ActionSetBoolean) action).getParameter();
				System.out.println("Signal frozen mode: " + signalFrozenMode);
				break;
			case SET_AUTO_CLOSE_ON_ERROR:
				autoCloseOnError = ((ActionSetBoolean) action).getParameter();
				System.out.println("Auto close on error: " + autoCloseOnError);
				break;
			case GET_CAPTURE_PID:
				// The runtime's name is "<pid>@<host name>"
				((ActionGetInt) action).setResult(Integer.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]));
				break;
			case GET_CAPTURE_SOFTWARE_VERSION:
				((ActionGetString) action).setResult(SOFTWARE_VERSION);
				break;
			case GET_CAPTURE_SOFTWARE_DATE:
				((ActionGetString) action).setResult(SOFTWARE_DATE);
				break;
			case GET_CAPTURE_PLATFORM_ID:
				((ActionGetString) action).setResult(System.getProperty("os.name") + " " + System.getProperty("os.arch"));
				break;
			case GET_CAPTURE_HOME:
				((ActionGetString) action).setResult(home);
				break;
			case GET_CAPTURE_RESULT_EXEC_FILE:
				((ActionGetString) action).setResult(new File(home, "result_exec.log").getPath());
				break;
			case GET_CAPTURE_RESULT_ERROR_FILE:
				((ActionGetString) action).setResult(new File(home, "result_error.log").getPath());
				break;
			default:
				break;
		}
		return EnumActionErrCode.SUCCESS;
	}

	@Override
	public void connexionClosedByClient() {
		System.out.println("SDT host stand-in: the client closed the connection");
	}

}
