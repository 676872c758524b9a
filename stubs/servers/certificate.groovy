// Build step for the stand-in servers (stubs/servers, run by gmavenplus before the tests): into
// target/stand-ins, their own key and certificate for the names the app calls (server.p12), a
// trust store holding that certificate (trust.p12), and the host file mapping those names to
// 127.0.0.1, or the loopback address -Dstandins.address names so that two runs can serve at once
// (hosts). pom.xml's surefire argLine points the test JVM at trust.p12 and hosts.
def dir = new File(project.build.directory, 'stand-ins')
def names = ['mempool.space', 'lane.wallet.example', 'tai.wallet.example', 'relay.example', 'push.example']
def key = new File(dir, 'server.p12'), trust = new File(dir, 'trust.p12'), cert = new File(dir, 'server.crt')
def keytool = { List args ->
    def p = ([new File(System.getProperty('java.home'), 'bin/keytool').path] + args + ['-storepass', 'stand-in']).execute()
    p.waitForProcessOutput(System.out, System.err)
    if (p.exitValue() != 0) throw new IllegalStateException("keytool ${args[0]} failed")
}
dir.mkdirs()
if (!key.exists() || !trust.exists()) {
    [key, trust, cert]*.delete()
    keytool(['-genkeypair', '-alias', 'stand-in', '-keyalg', 'EC', '-groupname', 'secp256r1', '-validity', '3650',
             '-dname', 'CN=stand-in servers', '-ext', 'SAN=' + names.collect { "dns:$it" }.join(','),
             '-storetype', 'PKCS12', '-keystore', key.path])
    keytool(['-exportcert', '-alias', 'stand-in', '-keystore', key.path, '-file', cert.path])
    keytool(['-importcert', '-noprompt', '-alias', 'stand-in', '-file', cert.path, '-storetype', 'PKCS12', '-keystore', trust.path])
}
// the machine's own name too, which the JVM looks up in the same file
def self = new File('/proc/sys/kernel/hostname').with { exists() ? text.trim() : 'localhost' }
def address = session.userProperties['standins.address'] ?: '127.0.0.1'
new File(dir, 'hosts').text = "$address ${(names + ['localhost', self]).join(' ')}\n::1 localhost\n"
