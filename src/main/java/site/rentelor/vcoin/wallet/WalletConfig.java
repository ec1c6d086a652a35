/*
 * Holds the settings one wallet client is built from: the node's host and port, its RPC user and
 * password, and the wallet passphrase.
 */
package site.rentelor.vcoin.wallet;

/**
 * 钱包节点连接配置
 *
 */
public class WalletConfig {
	private String IP; // 节点地址
	private int port; // 节点端口
	/**
	 * ETHUtilsTest leaves this and secretKey null when it talks to ganache, which asks for no
	 * login.
	 */
	private String accessKey; // RPC 用户名
	private String secretKey; // RPC 密码
	private String password; // 钱包密码

	public String getIP() {
		return IP;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
