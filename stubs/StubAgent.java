/*
 * A stand-in for the deploy agent (which deploys onto other machines): it answers from its data
 * file and from what was asked of it while it runs.
 * Start: java -cp target/deploy-cmd.jar stubs/StubAgent.java stubs/agent.data
 */
package org.cynetia.deploy.stub;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.cynetia.deploy.cmd.CommonUtil;
import org.cynetia.deploy.protocol.AgentService;
import org.cynetia.deploy.protocol.ComponentHistoryVO;
import org.cynetia.deploy.protocol.JoinpointHistoryVO;
import org.cynetia.deploy.protocol.JoinpointVO;
import org.cynetia.deploy.protocol.RetMsg;
import org.cynetia.deploy.protocol.Version;

public class StubAgent implements AgentService.Iface {
	/** username to [password, component...] */
	private final Map<String, List<String>> accounts = new HashMap<>();
	private final Map<String, List<Version>> versions = new HashMap<>();
	private final Map<String, List<JoinpointVO>> joinpoints = new HashMap<>();
	private final Map<String, List<ComponentHistoryVO>> history = new HashMap<>();
	/** The revs deployed on each "component/joinpoint", the current one first. */
	private final Map<String, Deque<Integer>> deployed = new HashMap<>();

	/** Reads the data file; its comments tell the lines. */
	public StubAgent(String dataFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			String[] f = line.split(" ");
			if (f[0].equals("account")) {
				accounts.put(f[1], List.of(f).subList(2, f.length));
			} else if (f[0].equals("version")) {
				list(versions, f[1]).add(new Version(Integer.parseInt(f[2]), f[3], f[4]));
			} else if (f[0].equals("joinpoint")) {
				list(joinpoints, f[1]).add(new JoinpointVO(f[2], f[3], f[4]));
			}
		}
	}

	private static <T> List<T> list(Map<String, List<T>> map, String key) {
		return map.computeIfAbsent(key, k -> new ArrayList<>());
	}

	public List<String> getComponentList(String username, String password) {
		List<String> account = accounts.getOrDefault(username, List.of(""));
		return account.get(0).equals(password) ? account.subList(1, account.size()) : new ArrayList<>();
	}

	private <T> List<T> ifAllowed(String username, String password, String component, Map<String, List<T>> map) {
		return getComponentList(username, password).contains(component) ? list(map, component) : new ArrayList<>();
	}

	public List<Version> getVersionList(String username, String password, String component) {
		return ifAllowed(username, password, component, versions);
	}

	public List<JoinpointVO> getJoinpointList(String username, String password, String component) {
		return ifAllowed(username, password, component, joinpoints);
	}

	public List<ComponentHistoryVO> getComponentHistory(String username, String password, String component) {
		return ifAllowed(username, password, component, history);
	}

	public List<JoinpointHistoryVO> getJoinpointHistory(String username, String password, String component, String joinpoint) {
		return getComponentHistory(username, password, component).stream()
				.filter(h -> h.getJoinpointId().equals(joinpoint))
				.map(h -> new JoinpointHistoryVO(h.getRev(), h.getInstruction(), h.getOperator(), h.getTimestamp()))
				.toList();
	}

	/** Rev -1 deploys the latest version. */
	public RetMsg deploy(String username, String password, String component, int rev, String joinpoint) {
		List<Version> revs = getVersionList(username, password, component);
		int wanted = rev == -1 && !revs.isEmpty() ? revs.get(revs.size() - 1).getRev() : rev;
		if (revs.stream().noneMatch(v -> v.getRev() == wanted)) {
			return new RetMsg(404, component + " has no rev " + rev);
		}
		return act(username, password, component, joinpoint, "deploy", wanted);
	}

	public RetMsg undeploy(String username, String password, String component, String joinpoint) {
		return act(username, password, component, joinpoint, "undeploy", 0);
	}

	public RetMsg rollback(String username, String password, String component, String joinpoint) {
		return act(username, password, component, joinpoint, "rollback", 0);
	}

	/**
	 * Carries out the instruction on every joinpoint whose id or group is the given name, and
	 * records it there. Only deploy uses rev.
	 */
	private RetMsg act(String username, String password, String component, String joinpoint, String instruction, int rev) {
		StringBuilder done = new StringBuilder();
		for (JoinpointVO elem : getJoinpointList(username, password, component)) {
			if (!joinpoint.equals(elem.getId()) && !joinpoint.equals(elem.getGroup())) {
				continue;
			}
			Deque<Integer> stack = deployed.computeIfAbsent(component + "/" + elem.getId(), k -> new ArrayDeque<>());
			Integer at = stack.peek();
			if (instruction.equals("deploy")) {
				at = rev;
				stack.push(at);
			} else if (instruction.equals("undeploy") && at != null) {
				stack.clear();
			} else if (instruction.equals("rollback") && stack.size() > 1) {
				stack.pop();
				at = stack.peek();
			} else {
				continue;
			}
			String now = LocalDateTime.now().withNano(0).toString();
			list(history, component).add(new ComponentHistoryVO(elem.getId(), at, instruction, username, now));
			done.append(' ').append(elem.getId()).append('@').append(at);
		}
		if (done.length() == 0) {
			return new RetMsg(404, "nothing to " + instruction + " on " + joinpoint);
		}
		return new RetMsg(200, instruction + done);
	}

	/** Bound to agent.host/agent.port of agent.properties. */
	public static TServer server(String dataFile) throws Exception {
		Properties env = CommonUtil.getInternalEnv("agent.properties");
		InetSocketAddress address = new InetSocketAddress(env.getProperty("agent.host"), Integer.parseInt(env.getProperty("agent.port")));
		AgentService.Processor<StubAgent> processor = new AgentService.Processor<>(new StubAgent(dataFile));
		return new TSimpleServer(new TServer.Args(new TServerSocket(address)).processor(processor));
	}

	public static void main(String[] args) throws Exception {
		TServer server = server(args[0]);
		System.out.println("stand-in agent serving " + args[0]);
		server.serve();
	}
}
