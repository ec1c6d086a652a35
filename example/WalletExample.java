/*
 * Builds a WalletConfig from the command-line arguments, gets the client for the coin named in the
 * first argument from WalletFactory, and prints the result of each common call. It pings the node,
 * creates two addresses and validates the first. If SOURCE and AMOUNT are given, it also prints
 * the source's balance, sends AMOUNT to the second new address, looks that transaction up and
 * lists the greater balances. After each call, failure appends the client's last message.
 */
import cn.cerc.jdb.core.DataSet;

import site.rentelor.vcoin.wallet.WalletConfig;
import site.rentelor.vcoin.wallet.WalletFactory;
import site.rentelor.vcoin.wallet.WalletUtil;

/**
 * One short run of the common WalletUtil calls against a node (see the README's "Try it"):
 * java -cp "target/classes:target/lib/*" example/WalletExample.java COIN HOST PORT USER PASSWORD PASSPHRASE [SOURCE AMOUNT]
 */
public class WalletExample {
    public static void main(String[] args) throws Exception {
        WalletConfig config = new WalletConfig();
        config.setIP(args[1]);
        config.setPort(Integer.parseInt(args[2]));
        // The RPC user goes into accessKey and the RPC password into secretKey; the passphrase
        // (args[5]) goes into password.
        config.setAccessKey(args[3]);
        config.setSecretKey(args[4]);
        config.setPassword(args[5]);
        WalletUtil wallet = WalletFactory.build(config, args[0]);

        System.out.println("ping: " + wallet.ping() + failure(wallet));
        String first = wallet.createAddress();
        String second = wallet.createAddress();
        System.out.println("new addresses: " + first + ", " + second + failure(wallet));
        System.out.println("validateAddress(" + first + "): " + wallet.validateAddress(first));
        // With fewer than eight arguments the run stops after the address steps, so no coins move.
        if (args.length < 8)
            return;
        String source = args[6];
        System.out.println("balance of \"" + source + "\": " + wallet.getBalance(source) + failure(wallet));
        String txid = wallet.sendTransaction(source, second, Double.parseDouble(args[7]));
        System.out.println("sent: " + txid + failure(wallet));
        if (txid != null) {
            // A failed lookup is caught here so that the run still reaches the balance listing.
            try {
                System.out.println("transaction: " + wallet.getTransactionByHash(txid));
            } catch (RuntimeException e) {
                System.out.println("transaction: " + e.getMessage() + failure(wallet));
            }
        }
        DataSet greater = wallet.getGreaterBalance(args[0]);
        System.out.println("greater balances: " + greater.getRecords());
    }

    private static String failure(WalletUtil wallet) {
        // Gives an empty string while the client holds no message, else " (message)".
        return wallet.getMessage() == null ? "" : " (" + wallet.getMessage() + ")";
    }
}
