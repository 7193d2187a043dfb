/*
 * A command-line client that reads the agent host and port from the internal agent.properties and
 * the credentials from account.properties, opens a Thrift connection to the agent service, and
 * does one action per run. With no arguments it prints usage and the components this account can
 * use. -list prints a component's versions and joinpoints, and -log prints history for a component
 * or for one joinpoint. Otherwise -component with -instruction sends deploy, undeploy or rollback.
 * args4j binds the options to fields, main takes the first mode that matches in that order, and
 * each normal path closes the protocol before it returns.
 */
package org.cynetia.deploy.cmd;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.cynetia.deploy.protocol.AgentService;
import org.cynetia.deploy.protocol.ComponentHistoryVO;
import org.cynetia.deploy.protocol.JoinpointHistoryVO;
import org.cynetia.deploy.protocol.JoinpointVO;
import org.cynetia.deploy.protocol.RetMsg;
import org.cynetia.deploy.protocol.Version;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class Launcher {
	/**
	 * Holds a component name, which main checks against the account's component list before it
	 * calls listInfo.
	 */
	@Option(name = "-list", metaVar = "<name>", usage = "list info for the given component")
	private String list;

	@Option(name = "-component", metaVar = "<name>", usage = "the component name")
	private String component;

	/**
	 * Stays -1 when -rev is not given. It is passed unchanged to deploy, and undeploy and rollback
	 * do not use it.
	 */
	@Option(name = "-rev", metaVar = "<revision>", usage = "rev number(use latest rev by default)")
	private int rev = -1;

	@Option(name = "-instruction", metaVar = "<operation>", usage = "deploy | undeploy | rollback")
	private String instruction;

	/**
	 * With -log it narrows the history to one joinpoint. For instructions it becomes "dev" when
	 * not given.
	 */
	@Option(name = "-joinpoint", metaVar = "<name>", usage = "the (group) name of joinpoint")
	private String joinpoint;

	/**
	 * Holds the component name whose history is printed.
	 */
	@Option(name = "-log", metaVar = "<name>", usage = "print log history for the given joinpoint")
	private String log;

	public void printUsage() {
		CmdLineParser parser = new CmdLineParser(this);
		System.out.println("usage: " + Launcher.class.getCanonicalName());
		parser.printUsage(System.out);
	}

	/**
	 * Joins the status code and ext into one line for the SUCCESS and FAIL messages.
	 */
	public static String prettifyRetMsg(RetMsg retMsg) {
		return "statusCode: " + retMsg.getStatusCode() + "  ext: " + retMsg.getExt();
	}

	/**
	 * Three left-aligned columns 16, 18 and 32 wide, with two spaces between them. The dash line
	 * below is passed to printf as the format itself, so it must not contain a percent sign.
	 */
	String col3format = "%-16s  %-18s  %-32s";
	String col3formatslash = "---------------   ------------------  -------------------";

	/**
	 * Makes two remote calls and prints a table of versions, then a table of joinpoints, both in
	 * col3format. The caller must already have checked that the component is valid.
	 */
	public void listInfo(String username, String password, String targetComponent, AgentService.Client agentService) throws TException {
		System.out.println("--*--*--*--*--*--  " + targetComponent + " --*--*--*--*--*--");
		System.out.printf(col3format, "rev", "timestamp", "ext");
		System.out.println();
		System.out.printf(col3formatslash);
		System.out.println();
		for (Version version : agentService.getVersionList(username, password, targetComponent)) {
			// The format has no line break, so each row is ended by the println that follows.
			System.out.printf(col3format, version.getRev(), version.getTimestamp(), version.getExt());
			System.out.println();
		}
		System.out.println();

		System.out.printf(col3format, "joinpoint", "category", "group");
		System.out.println();
		System.out.printf(col3formatslash);
		System.out.println();
		for (JoinpointVO elem : agentService.getJoinpointList(username, password, targetComponent)) {
			System.out.printf(col3format, elem.getId(), elem.getCategory(), elem.getGroup());
			System.out.println();
		}
		System.out.println();
	}

	public static void main(String[] args) throws Exception {
		Launcher launcher = new Launcher();
		CmdLineParser parser = new CmdLineParser(launcher);
		parser.setUsageWidth(80);
		try {
			parser.parseArgument(args);
		} catch (CmdLineException e) {
			// A bad argument prints the stack trace and exits before the agent is contacted.
			e.printStackTrace();
			return;
		}
		// read config
		Properties env = CommonUtil.getInternalEnv("agent.properties");
		String host = env.getProperty("agent.host");
		// Throws NumberFormatException if agent.port is missing or not a number.
		int port = Integer.parseInt(env.getProperty("agent.port"));
		// A relative path, so it is resolved against the working directory.
		File accountFile = new File("account.properties");
		if (!accountFile.exists()) {
			System.err.println("[ERROR] 未找到配置文件: account.properties");
			return;
		}
		Properties accountEnv = CommonUtil.getExternalEnv(accountFile);
		String username = accountEnv.getProperty("username");
		String password = accountEnv.getProperty("password");
		// A value of only spaces counts as empty.
		if (username == null || username.trim().equals("")
				|| password == null || password.trim().equals("")) {
			System.err.println("[ERROR] account.properties中username和password不能为空");
			return;
		}
		// init
		TProtocol protocol = CommonUtil.getTProtocol(host, port);
		AgentService.Client agentService = new AgentService.Client(protocol);
		// Fetched before the modes are chosen, so both the no-argument listing and the -list check
		// can use it.
		List<String> componentList = agentService.getComponentList(username, password);
		if (args.length == 0) {
			launcher.printUsage();
			System.out.println("\n");
			if (componentList.size() == 0) {
				// An empty list is shown as a hint that the credentials may be wrong.
				System.out.println("[WARN] 您没有可操作的component, 请检查username和password是否正确");
			} else {
				System.out.println("[component]:");
				for (String componentName : componentList) {
					System.out.println(componentName);
				}
			}
			CommonUtil.closeTProtocol(protocol);
			return;
		}
		// -list takes priority when it is given together with -log or -instruction.
		if (launcher.list != null) {
			if (!componentList.contains(launcher.list)) {
				System.out.println("[ERROR] IllegalArgument: " + launcher.list);
				CommonUtil.closeTProtocol(protocol);
				return;
			}
			launcher.listInfo(username, password, launcher.list, agentService);
			CommonUtil.closeTProtocol(protocol);
			return;
		}
		if (launcher.log != null) {
			// Without -joinpoint the history covers the whole component and adds a joinpoint
			// column.
			if (launcher.joinpoint == null) {
				System.out.println("[" + launcher.log + " log]:");
	
				String componentHistoryformat = "%-16s  %-8s  %-12s %-12s %-32s";
				System.out.printf(componentHistoryformat, "joinpoint", "rev", "instruction", "operator", "timestamp");
				System.out.println();
				System.out.printf(componentHistoryformat, "---------------", "-----", "----------", "---------", "-------------------");
				System.out.println();
				for (ComponentHistoryVO elem : agentService.getComponentHistory(username, password, launcher.log)) {
					System.out.printf(componentHistoryformat,
							elem.getJoinpointId(), elem.getRev(), elem.getInstruction(), elem.getOperator(), elem.getTimestamp());
					System.out.println();
				}
			} else {
				System.out.println("[" + launcher.log + " on " + launcher.joinpoint + "]:");
	
				String joinpointHistoryformat = "%-12s  %-12s %-12s %-32s";
				System.out.printf(joinpointHistoryformat, "rev", "instruction", "operator", "timestamp");
				System.out.println();
				System.out.printf(joinpointHistoryformat, "-----", "----------", "---------", "-------------------");
				System.out.println();
				for (JoinpointHistoryVO elem : agentService.getJoinpointHistory(username, password, launcher.log, launcher.joinpoint)) {
					System.out.printf(joinpointHistoryformat,
							elem.getRev(), elem.getInstruction(), elem.getOperator(), elem.getTimestamp());
					System.out.println();
				}
			}
			CommonUtil.closeTProtocol(protocol);
			return;
		}
		// Both options are needed to send an instruction.
		if (launcher.component == null || launcher.instruction == null) {
			System.out.println("-component and -instruction must NOT be null.");
			CommonUtil.closeTProtocol(protocol);
			return;
		}
		// Stays null when the instruction matches none of the three names.
		RetMsg msg = null;
		if (launcher.component == null) {
			System.out.println("-component must NOT be null");
		}
		if (launcher.joinpoint == null) {
			launcher.joinpoint = "dev";
		}
		// The comparison is case-sensitive, so "Deploy" ends as an unknown instruction.
		if(launcher.instruction.equals("deploy")){
			msg = agentService.deploy(username, password, launcher.component, launcher.rev, launcher.joinpoint);
		} else if (launcher.instruction.equals("undeploy")) {
			msg = agentService.undeploy(username, password, launcher.component, launcher.joinpoint);
		} else if (launcher.instruction.equals("rollback")) {
			msg = agentService.rollback(username, password, launcher.component, launcher.joinpoint);
		}
		// Only status 200 counts as success. Any other code is printed as FAIL with its ext.
		if (msg != null && msg.getStatusCode() == 200) {
			System.out.println("[SUCCESS] " + prettifyRetMsg(msg));
		} else if (msg == null) {
			System.out.println("[FAIL] unknown instruction: " + launcher.instruction);
		} else {
			System.out.println("[FAIL] " + prettifyRetMsg(msg));
		}
		CommonUtil.closeTProtocol(protocol);
	}
}
