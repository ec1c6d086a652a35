/*
 * Maps a coin code to its wallet helper: BTC to BTCUtils, USDT to OmniUtils, ETH to ETHUtils; any
 * other code throws.
 */
package site.rentelor.vcoin.wallet;

public class WalletFactory {
    public static WalletUtil build(WalletConfig config, String coinType){
        switch (coinType){
            case "BTC":return new BTCUtils(config);
            case "USDT":return new OmniUtils(config);
            case "ETH":return new ETHUtils(config);
            default:throw new RuntimeException("不支持的币种");
        }
    }
}
