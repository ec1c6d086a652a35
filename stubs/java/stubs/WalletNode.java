/*
 * Stand-in for a Bitcoin/Omni wallet node, which no registry serves with these calls: one in-memory
 * wallet answering bitcoind-style JSON-RPC (the old accounts calls and Omni's omni_* calls) over
 * HTTP POST on 127.0.0.1. Every transaction goes in a block of its own at once.
 *
 * java -cp "target/classes:target/lib/*" stubs.WalletNode PORT RPCUSER RPCPASSWORD [PASSPHRASE]
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WalletNode {
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer server;
    private final String authorization;
    private final String passphrase;
    private long unlockedUntil;
    private BigDecimal txFee = new BigDecimal("0.0001");
    private int height = 1;
    private final Map<String, String> accountOf = new LinkedHashMap<>();     // address -> account
    private final Map<String, BigDecimal> accounts = new LinkedHashMap<>();  // account -> balance
    private final Map<String, BigDecimal> coins = new LinkedHashMap<>();     // address -> BTC held
    private final Map<String, Map<Integer, BigDecimal>> omni = new HashMap<>(); // address -> property -> balance
    private final Map<String, Tx> txs = new LinkedHashMap<>();

    private static class Tx {
        String txid;
        int block;
        long time;
        BigDecimal amount;
        BigDecimal fee;
        String comment;
        List<JsonObject> details = new ArrayList<>();
        JsonObject omni; // the Omni fields of an omni_send
    }

    private static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the node; port 0 takes a free one. An empty passphrase leaves the wallet unencrypted. */
    public WalletNode(int port, String rpcUser, String rpcPassword, String passphrase) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((rpcUser + ":" + rpcPassword).getBytes(StandardCharsets.UTF_8));
        this.passphrase = passphrase == null || passphrase.isEmpty() ? null : passphrase;
        String opening = newAddress("");
        receive(opening, new BigDecimal(50));
        omni.computeIfAbsent(opening, a -> new HashMap<>()).put(31, new BigDecimal(1000));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WalletNode node = new WalletNode(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null);
        System.out.println("WalletNode listening on 127.0.0.1:" + node.getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"jsonrpc\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // Takes one JSON-RPC object per request; a batch sent as a JSON array is not handled,
        // unlike bitcoind, which answers batches.
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray params = request.has("params") ? request.getAsJsonArray("params") : new JsonArray();
        JsonObject reply = new JsonObject();
        int status = 200;
        try {
            reply.add("result", call(request.get("method").getAsString(), params));
            reply.add("error", JsonNull.INSTANCE);
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            reply.add("result", JsonNull.INSTANCE);
            reply.add("error", error);
            // Every RPC error gets HTTP 500 here, while bitcoind answers an unknown method with
            // 404.
            status = 500;
        }
        reply.add("id", request.get("id"));
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement call(String method, JsonArray params) throws RpcError {
        switch (method) {
            case "getwalletinfo": {
                JsonObject info = new JsonObject();
                // Gives only balance, txcount and, when encrypted, unlocked_until; bitcoind's
                // reply also has fields such as walletversion and keypoolsize.
                info.add("balance", amount(walletBalance()));
                info.addProperty("txcount", txs.size());
                if (passphrase != null)
                    info.addProperty("unlocked_until", locked() ? 0 : unlockedUntil / 1000);
                return info;
            }
            case "getblockchaininfo": {
                JsonObject info = new JsonObject();
                // Gives only blocks; bitcoind also gives chain, headers, bestblockhash and more.
                info.addProperty("blocks", height);
                return info;
            }
            case "getnewaddress":
                return new JsonPrimitive(newAddress(text(params, 0, "")));
            case "getaccountaddress": {
                String account = text(params, 0, "");
                for (Map.Entry<String, String> entry : accountOf.entrySet())
                    if (entry.getValue().equals(account))
                        return new JsonPrimitive(entry.getKey());
                return new JsonPrimitive(newAddress(account));
            }
            case "getaccount":
                return new JsonPrimitive(accountOf.getOrDefault(validAddress(text(params, 0, "")), ""));
            case "validateaddress": {
                String address = text(params, 0, "");
                JsonObject result = new JsonObject();
                result.addProperty("isvalid", isValid(address));
                if (isValid(address)) {
                    result.addProperty("address", address);
                    result.addProperty("ismine", accountOf.containsKey(address));
                    if (accountOf.containsKey(address))
                        result.addProperty("account", accountOf.get(address));
                }
                return result;
            }
            case "listaccounts": {
                JsonObject result = new JsonObject();
                accounts.forEach((account, balance) -> result.add(account, amount(balance)));
                return result;
            }
            case "listaddressgroupings": {
                // Puts every address, even empty ones, in a single group; bitcoind groups only
                // addresses linked by being spent together or by change.
                JsonArray group = new JsonArray();
                coins.forEach((address, balance) -> {
                    JsonArray entry = new JsonArray();
                    entry.add(address);
                    entry.add(amount(balance));
                    entry.add(accountOf.get(address));
                    group.add(entry);
                });
                JsonArray groups = new JsonArray();
                groups.add(group);
                return groups;
            }
            case "getbalance": {
                String account = text(params, 0, "*");
                return amount("*".equals(account) ? walletBalance() : accounts.getOrDefault(account, BigDecimal.ZERO));
            }
            case "move": {
                BigDecimal value = params.get(2).getAsBigDecimal();
                accounts.merge(text(params, 0, ""), value.negate(), BigDecimal::add);
                accounts.merge(text(params, 1, ""), value, BigDecimal::add);
                return new JsonPrimitive(true);
            }
            case "settxfee":
                // The fee here is flat per transaction, unlike bitcoind, where settxfee sets a
                // rate per kilobyte.
                txFee = params.get(0).getAsBigDecimal();
                return new JsonPrimitive(true);
            case "walletpassphrase":
                if (passphrase == null)
                    throw new RpcError(-15, "Error: running with an unencrypted wallet, but walletpassphrase was called.");
                if (!passphrase.equals(text(params, 0, "")))
                    throw new RpcError(-14, "Error: The wallet passphrase entered was incorrect.");
                unlockedUntil = System.currentTimeMillis() + params.get(1).getAsLong() * 1000;
                return JsonNull.INSTANCE;
            case "walletlock":
                if (passphrase == null)
                    throw new RpcError(-15, "Error: running with an unencrypted wallet, but walletlock was called.");
                unlockedUntil = 0;
                return JsonNull.INSTANCE;
            case "sendtoaddress":
                return new JsonPrimitive(sendToAddress(params));
            case "gettransaction":
                return transaction(text(params, 0, ""));
            case "listtransactions":
                return listTransactions(text(params, 0, "*"), params.size() > 1 ? params.get(1).getAsInt() : 10,
                        params.size() > 2 ? params.get(2).getAsInt() : 0);
            case "listreceivedbyaddress":
                // Arguments are ignored here, while bitcoind takes minconf and include_empty.
                return listReceived();
            case "omni_getinfo": {
                JsonObject info = new JsonObject();
                info.addProperty("omnicoreversion", "WalletNode stand-in 1.0");
                info.addProperty("block", height);
                info.addProperty("totaltransactions", txs.values().stream().filter(tx -> tx.omni != null).count());
                return info;
            }
            case "omni_getbalance": {
                BigDecimal balance = omni.getOrDefault(validAddress(text(params, 0, "")), Map.of())
                        .getOrDefault(params.get(1).getAsInt(), BigDecimal.ZERO);
                JsonObject result = new JsonObject();
                result.addProperty("balance", amountText(balance));
                result.addProperty("reserved", amountText(BigDecimal.ZERO));
                return result;
            }
            case "omni_getallbalancesforaddress": {
                JsonArray result = new JsonArray();
                omni.getOrDefault(validAddress(text(params, 0, "")), Map.of()).forEach((property, balance) -> {
                    if (balance.signum() > 0)
                        result.add(omniBalance("propertyid", new JsonPrimitive(property), balance));
                });
                if (result.size() == 0)
                    throw new RpcError(-8, "Address not found");
                return result;
            }
            case "omni_getallbalancesforid": {
                int property = params.get(0).getAsInt();
                JsonArray result = new JsonArray();
                omni.forEach((address, balances) -> {
                    if (balances.getOrDefault(property, BigDecimal.ZERO).signum() > 0)
                        result.add(omniBalance("address", new JsonPrimitive(address), balances.get(property)));
                });
                return result;
            }
            case "omni_send":
                return new JsonPrimitive(omniSend(params));
            case "omni_gettransaction":
                return omniTransaction(txs.get(text(params, 0, "")));
            case "omni_listtransactions": {
                String address = text(params, 0, "*");
                JsonArray result = new JsonArray();
                for (Tx tx : txs.values())
                    if (tx.omni != null && ("*".equals(address) || address.equals(tx.omni.get("sendingaddress").getAsString())
                            || address.equals(tx.omni.get("referenceaddress").getAsString())))
                        result.add(omniTransaction(tx));
                return result;
            }
            default:
                throw new RpcError(-32601, "Method not found");
        }
    }

    private String sendToAddress(JsonArray params) throws RpcError {
        requireUnlocked();
        String address = validAddress(text(params, 0, ""));
        BigDecimal value = params.get(1).getAsBigDecimal();
        pay(value.add(txFee));
        Tx tx = newTx();
        tx.fee = txFee.negate();
        tx.comment = text(params, 2, null);
        tx.details.add(detail("", address, "send", value.negate()));
        tx.details.get(0).add("fee", amount(tx.fee));
        if (accountOf.containsKey(address)) {
            receive(address, value);
            tx.details.add(detail(accountOf.get(address), address, "receive", value));
            tx.amount = value;
        } else {
            tx.amount = value.negate();
        }
        return tx.txid;
    }

    private String omniSend(JsonArray params) throws RpcError {
        requireUnlocked();
        String from = validAddress(text(params, 0, ""));
        String to = validAddress(text(params, 1, ""));
        int property = params.get(2).getAsInt();
        BigDecimal value = new BigDecimal(text(params, 3, "0"));
        Map<Integer, BigDecimal> source = omni.computeIfAbsent(from, a -> new HashMap<>());
        if (source.getOrDefault(property, BigDecimal.ZERO).compareTo(value) < 0)
            throw new RpcError(-206, "Sender has insufficient balance");
        pay(txFee);
        source.merge(property, value.negate(), BigDecimal::add);
        omni.computeIfAbsent(to, a -> new HashMap<>()).merge(property, value, BigDecimal::add);
        Tx tx = newTx();
        tx.amount = BigDecimal.ZERO;
        tx.fee = txFee.negate();
        tx.details.add(detail(accountOf.getOrDefault(from, ""), to, "send", BigDecimal.ZERO));
        if (accountOf.containsKey(to))
            tx.details.add(detail(accountOf.get(to), to, "receive", BigDecimal.ZERO));
        tx.omni = new JsonObject();
        tx.omni.addProperty("txid", tx.txid);
        tx.omni.addProperty("fee", amountText(txFee));
        tx.omni.addProperty("sendingaddress", from);
        tx.omni.addProperty("referenceaddress", to);
        tx.omni.addProperty("ismine", accountOf.containsKey(from) || accountOf.containsKey(to));
        tx.omni.addProperty("version", 0);
        tx.omni.addProperty("type_int", 0);
        tx.omni.addProperty("type", "Simple Send");
        tx.omni.addProperty("propertyid", property);
        tx.omni.addProperty("divisible", true);
        tx.omni.addProperty("amount", amountText(value));
        tx.omni.addProperty("valid", true);
        tx.omni.addProperty("blockhash", blockHash(tx.block));
        tx.omni.addProperty("blocktime", tx.time);
        tx.omni.addProperty("positioninblock", 0);
        tx.omni.addProperty("block", tx.block);
        return tx.txid;
    }

    private JsonObject transaction(String txid) throws RpcError {
        Tx tx = txs.get(txid);
        if (tx == null)
            throw new RpcError(-5, "Invalid or non-wallet transaction id");
        JsonObject result = new JsonObject();
        result.add("amount", amount(tx.amount));
        result.add("fee", amount(tx.fee));
        result.addProperty("confirmations", confirmations(tx));
        result.addProperty("txid", tx.txid);
        result.addProperty("time", tx.time);
        result.addProperty("timereceived", tx.time);
        if (tx.comment != null)
            result.addProperty("comment", tx.comment);
        JsonArray details = new JsonArray();
        tx.details.forEach(details::add);
        result.add("details", details);
        return result;
    }

    private JsonArray listTransactions(String account, int count, int from) {
        List<JsonObject> entries = new ArrayList<>();
        for (Tx tx : txs.values()) {
            for (JsonObject detail : tx.details) {
                if ("*".equals(account) || account.equals(detail.get("account").getAsString())) {
                    JsonObject entry = detail.deepCopy();
                    entry.addProperty("confirmations", confirmations(tx));
                    entry.addProperty("txid", tx.txid);
                    entry.addProperty("time", tx.time);
                    if (tx.comment != null)
                        entry.addProperty("comment", tx.comment);
                    entries.add(entry);
                }
            }
        }
        int end = Math.max(0, entries.size() - from);
        JsonArray result = new JsonArray();
        entries.subList(Math.max(0, end - count), end).forEach(result::add);
        return result;
    }

    private JsonArray listReceived() {
        JsonArray result = new JsonArray();
        for (String address : accountOf.keySet()) {
            BigDecimal total = BigDecimal.ZERO;
            int confirmations = Integer.MAX_VALUE;
            JsonArray txids = new JsonArray();
            for (Tx tx : txs.values()) {
                for (JsonObject detail : tx.details) {
                    if ("receive".equals(detail.get("category").getAsString())
                            && address.equals(detail.get("address").getAsString())) {
                        total = total.add(detail.get("amount").getAsBigDecimal());
                        confirmations = Math.min(confirmations, confirmations(tx));
                        txids.add(tx.txid);
                    }
                }
            }
            if (txids.size() > 0) {
                JsonObject entry = new JsonObject();
                entry.addProperty("address", address);
                entry.addProperty("account", accountOf.get(address));
                entry.add("amount", amount(total));
                entry.addProperty("confirmations", confirmations);
                entry.addProperty("label", accountOf.get(address));
                entry.add("txids", txids);
                result.add(entry);
            }
        }
        return result;
    }

    private JsonObject omniTransaction(Tx tx) throws RpcError {
        if (tx == null || tx.omni == null)
            throw new RpcError(-5, "No Omni Layer Protocol transaction");
        JsonObject result = tx.omni.deepCopy();
        result.addProperty("confirmations", confirmations(tx));
        return result;
    }

    private JsonObject omniBalance(String key, JsonPrimitive value, BigDecimal balance) {
        JsonObject entry = new JsonObject();
        entry.add(key, value);
        entry.addProperty("balance", amountText(balance));
        entry.addProperty("reserved", amountText(BigDecimal.ZERO));
        return entry;
    }

    private String newAddress(String account) {
        // An address is random Base58 text with no key or checksum behind it, unlike a real
        // Base58Check address.
        StringBuilder address = new StringBuilder("1");
        while (address.length() < 34)
            address.append(BASE58.charAt(random.nextInt(BASE58.length())));
        accountOf.put(address.toString(), account);
        coins.put(address.toString(), BigDecimal.ZERO);
        accounts.putIfAbsent(account, BigDecimal.ZERO);
        return address.toString();
    }

    private static boolean isValid(String address) {
        // Checks only the shape, "1" plus 33 Base58 characters; bitcoind verifies the checksum and
        // also accepts other forms such as P2SH addresses starting with "3".
        return address.matches("1[" + BASE58 + "]{33}");
    }

    private static String validAddress(String address) throws RpcError {
        if (!isValid(address))
            throw new RpcError(-5, "Invalid address");
        return address;
    }

    private void receive(String address, BigDecimal value) {
        coins.merge(address, value, BigDecimal::add);
        accounts.merge(accountOf.get(address), value, BigDecimal::add);
    }

    /** Takes what is paid out of the wallet's addresses in turn, and books it on the default account. */
    private void pay(BigDecimal total) throws RpcError {
        if (walletBalance().compareTo(total) < 0)
            throw new RpcError(-6, "Insufficient funds");
        BigDecimal left = total;
        for (Map.Entry<String, BigDecimal> entry : coins.entrySet()) {
            BigDecimal take = left.min(entry.getValue());
            entry.setValue(entry.getValue().subtract(take));
            left = left.subtract(take);
        }
        accounts.merge("", total.negate(), BigDecimal::add);
    }

    private BigDecimal walletBalance() {
        return coins.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private boolean locked() {
        return passphrase != null && System.currentTimeMillis() >= unlockedUntil;
    }

    private void requireUnlocked() throws RpcError {
        if (locked())
            throw new RpcError(-13, "Error: Please enter the wallet passphrase with walletpassphrase first.");
    }

    private Tx newTx() {
        Tx tx = new Tx();
        // The txid is random bytes, not the double SHA-256 of a transaction as in Bitcoin.
        byte[] id = new byte[32];
        random.nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id)
            hex.append(String.format("%02x", b & 0xFF));
        tx.txid = hex.toString();
        tx.block = ++height;
        tx.time = System.currentTimeMillis() / 1000;
        txs.put(tx.txid, tx);
        return tx;
    }

    private int confirmations(Tx tx) {
        return height - tx.block + 1;
    }

    private static String blockHash(int block) {
        // The block hash is just the block number in hex, padded to 64 digits.
        return String.format("%064x", block);
    }

    private static JsonObject detail(String account, String address, String category, BigDecimal value) {
        JsonObject detail = new JsonObject();
        detail.addProperty("account", account);
        detail.addProperty("address", address);
        detail.addProperty("category", category);
        detail.add("amount", amount(value));
        return detail;
    }

    private static JsonPrimitive amount(BigDecimal value) {
        return new JsonPrimitive(value.setScale(8, RoundingMode.HALF_EVEN));
    }

    private static String amountText(BigDecimal value) {
        return value.setScale(8, RoundingMode.HALF_EVEN).toPlainString();
    }

    private static String text(JsonArray params, int index, String otherwise) {
        return params.size() > index && !params.get(index).isJsonNull() ? params.get(index).getAsString() : otherwise;
    }
}
