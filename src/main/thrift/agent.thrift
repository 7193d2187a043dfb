namespace java org.cynetia.deploy.protocol

struct Version {
	1: i32 rev,
	2: string timestamp,
	3: string ext
}

struct JoinpointVO {
	1: string id,
	2: string category,
	3: string group
}

struct ComponentHistoryVO {
	1: string joinpointId,
	2: i32 rev,
	3: string instruction,
	4: string operator,
	5: string timestamp
}

struct JoinpointHistoryVO {
	1: i32 rev,
	2: string instruction,
	3: string operator,
	4: string timestamp
}

struct RetMsg {
	1: i32 statusCode,
	2: string ext
}

service AgentService {
	list<string> getComponentList(1: string username, 2: string password),
	list<Version> getVersionList(1: string username, 2: string password, 3: string component),
	list<JoinpointVO> getJoinpointList(1: string username, 2: string password, 3: string component),
	list<ComponentHistoryVO> getComponentHistory(1: string username, 2: string password, 3: string component),
	list<JoinpointHistoryVO> getJoinpointHistory(1: string username, 2: string password, 3: string component, 4: string joinpoint),
	RetMsg deploy(1: string username, 2: string password, 3: string component, 4: i32 rev, 5: string joinpoint),
	RetMsg undeploy(1: string username, 2: string password, 3: string component, 4: string joinpoint),
	RetMsg rollback(1: string username, 2: string password, 3: string component, 4: string joinpoint)
}
