import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The caller's part: connects through dbmanproxy with the driver, writes a few rows and reads them
 * back. Arguments: url, user, password; the defaults match the README's stand-in command.
 */
public class ZCloudProxyExample {
    /**
     * Runs the example.
     *
     * @param args optional url, user and password
     * @throws ClassNotFoundException if the driver is not on the classpath
     * @throws SQLException if connecting or a statement fails
     */
    public static void main(String[] args) throws ClassNotFoundException, SQLException {
        String url = args.length > 0 ? args[0] : "jdbc:zcloudproxy@127.0.0.1:18500?cluster=cluster1&vnode=1";
        String user = args.length > 1 ? args[1] : "dbuser";
        String password = args.length > 2 ? args[2] : "dbpassword";
        Class.forName("com.huawei.ngcbs.dbmanproxydriver.jdbc.ZCloudProxyDriver");
        try (Connection conn = DriverManager.getConnection(url, user, password)) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE IF NOT EXISTS fruit (id INT PRIMARY KEY, name VARCHAR(32))");
                stmt.execute("DELETE FROM fruit");
            }
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO fruit (id, name) VALUES (?, ?)")) {
                String[] names = {"apple", "pear", "plum"};
                for (int i = 0; i < names.length; i++) {
                    insert.setInt(1, i + 1);
                    insert.setString(2, names[i]);
                    insert.executeUpdate();
                }
            }
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT id, name FROM fruit ORDER BY id")) {
                while (rs.next()) {
                    System.out.println(rs.getInt("id") + " " + rs.getString("name"));
                }
            }
        }
    }
}
