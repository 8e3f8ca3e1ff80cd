// Stand-in for the LuckPerms plug-in, which no registry serves (its API, net.luckperms:api, is real).
// It registers a LuckPerms instance that answers only the API methods LuckPermsHook calls, with the
// prefixes and suffixes set by "lp prefix|suffix PLAYER TEXT", and keeps the nodes the hook sets on the
// player's permissions, so that the server's permission checks see them.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.ScopedNode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin {
    private final Map<String, String> meta = new ConcurrentHashMap<>();
    private final Map<UUID, PermissionAttachment> nodes = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> answer.apply(method, args));
    }

    private Player online(UUID uuid) {
        return getServer() instanceof StandInServer server ? server.onlinePlayer(uuid) : null;
    }

    private User user(Player player) {
        CachedMetaData metaData = proxy(CachedMetaData.class, (m, a) -> meta.get(m.getName() + ":" + player.getName()));
        CachedDataManager cachedData = proxy(CachedDataManager.class, (m, a) -> metaData);
        NodeMap data = proxy(NodeMap.class, (m, a) -> {
            Node node = (Node) a[0];
            PermissionAttachment attachment = nodes.computeIfAbsent(player.getUniqueId(), u -> player.addAttachment(this));
            Boolean before = attachment.getPermissions().get(node.getKey());
            if (m.getName().equals("add")) {
                attachment.setPermission(node.getKey(), node.getValue());
            } else if (Objects.equals(before, node.getValue())) {
                attachment.unsetPermission(node.getKey());
            }
            Boolean after = attachment.getPermissions().get(node.getKey());
            if (Objects.equals(before, after)) return DataMutateResult.FAIL;
            getLogger().info(player.getName() + ": " + node.getKey() + (after == null ? " unset" : " = " + after));
            return DataMutateResult.SUCCESS;
        });
        return proxy(User.class, (m, a) -> m.getName().equals("data") ? data : cachedData);
    }

    private static NodeBuilder<?, ?> builder(String key, boolean value) {
        Node node = proxy(ScopedNode.class, (m, a) -> m.getName().equals("getKey") ? key : value);
        return proxy(NodeBuilder.class, (m, a) -> m.getName().equals("value") ? builder(key, (Boolean) a[0]) : node);
    }

    @Override
    public void onEnable() {
        UserManager users = proxy(UserManager.class, (m, a) -> {
            if (m.getName().equals("saveUser")) return CompletableFuture.completedFuture(null);
            Player player = online((UUID) a[0]);
            return player == null ? null : user(player);
        });
        NodeBuilderRegistry registry = proxy(NodeBuilderRegistry.class, (m, a) -> builder((String) a[0], true));
        LuckPerms api = proxy(LuckPerms.class, (m, a) -> m.getName().equals("getUserManager") ? users : registry);
        try {
            // LuckPerms registers its instance through this package-private method, as the real plug-in does.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** lp prefix|suffix PLAYER [TEXT]: sets, or without TEXT clears, a player's prefix or suffix. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2 || !(args[0].equals("prefix") || args[0].equals("suffix"))) return false;
        String key = "get" + Character.toUpperCase(args[0].charAt(0)) + args[0].substring(1) + ":" + args[1];
        // A text in quotes keeps its spaces at the ends: lp prefix Steve "&c[Admin] "
        String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)).replaceAll("^\"(.*)\"$", "$1");
        if (text.isEmpty()) {
            meta.remove(key);
        } else {
            meta.put(key, text);
        }
        sender.sendMessage(args[1] + "'s " + args[0] + " is now \"" + text + "\"");
        return true;
    }
}
