// Runs inside the Maven build (gmavenplus-plugin, goal execute, phase generate-sources; that
// goal resolves the test class path first, so project.artifacts is complete here).
//
// 1. AARs onto the class paths: every resolved dependency of type aar is unpacked once under
//    target/aar/, and the Artifact itself is pointed at target/aar/<g>/<a>-<v>/classpath.jar
//    (the AAR's classes.jar plus any libs/*.jar it bundles) with a handler that puts it on the
//    class path. Every later plugin (kotlin, javac, surefire) then sees those classes through
//    the ordinary project class paths, with nothing listed twice.
// 2. Resources: aapt (v1, Debian's) links src/main/res with the res/ of every AAR against
//    Debian's framework-res.apk into target/aapt/resources.ap_, with res/values/public.xml
//    pinning the app's own ids. The manifest it links is the app's plus the activities of
//    test-scoped AARs (target/aapt/test/AndroidManifest.xml).
// 3. R classes: aapt's R for the app package (which holds every symbol, libraries' too) is the
//    symbol table; each AAR with a non-empty R.txt gets its own <package>.R holding just its
//    R.txt symbols with the app's values (what the Android Gradle plugin does). If the app's
//    R.java is checked in, its ids are compared with aapt's and the generated one is dropped
//    (no duplicate class); otherwise aapt's is used.
// 4. Robolectric: com/android/tools/test_config.properties on the test class path names the
//    resource apk, the manifest and the assets.
// A missing manifest (android.manifest) skips 2-4: then only the class path is handled.
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def prop = { String k, String d = null -> (session.userProperties[k] ?: project.properties[k] ?: d) as String }
def baseDir = project.basedir
def target = new File(project.build.directory)
def file = { String p -> def f = new File(p); f.absolute ? f : new File(baseDir, p) }

def manifestFile = file(prop('android.manifest', 'src/main/AndroidManifest.xml'))
def resDir = file(prop('android.res', 'src/main/res'))
def assetsDir = file(prop('android.assets', 'src/main/assets'))
def frameworkRes = file(prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk'))
def aapt = prop('android.aapt', 'aapt')
def minSdk = prop('android.minSdk', '26')
def targetSdk = prop('android.targetSdk', '35')
def checkedInR = prop('android.checkedInR') ? file(prop('android.checkedInR')) : null
def failOnIdMismatch = prop('android.failOnIdMismatch', 'true').toBoolean()
def rOut = new File(target, 'generated-sources/r')
def work = new File(target, 'aapt')

// ---------------------------------------------------------------- 0. the sources in the build
// android.sources names a list of paths under src/main/java (a folder counts whole, "-path"
// leaves a file or folder out, # starts a comment). Until the whole tree compiles, only those
// are linked into target/src-in, which is then the one main source root.
def srcList = prop('android.sources') ? file(prop('android.sources')) : null
if (srcList?.exists()) {
    def javaDir = new File(baseDir, 'src/main/java').canonicalFile
    def inc = [], exc = []
    srcList.eachLine { l ->
        l = l.replaceAll(/#.*/, '').trim()
        if (l) (l.startsWith('-') ? exc : inc) << new File(javaDir, l.substring(l.startsWith('-') ? 1 : 0).trim()).canonicalPath
    }
    def srcIn = new File(target, 'src-in')
    srcIn.deleteDir()
    def link = { File f ->
        def cp = f.canonicalPath
        if (exc.any { cp == it || cp.startsWith(it + '/') }) return
        def out = new File(srcIn, javaDir.toPath().relativize(f.toPath()).toString())
        if (java.nio.file.Files.exists(out.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) return
        out.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(out.toPath(), f.toPath())
    }
    inc.each { p ->
        def f = new File(p)
        if (f.isDirectory()) f.eachFileRecurse(groovy.io.FileType.FILES) { link(it) }
        else if (f.exists()) link(f)
        else throw new IllegalStateException("${srcList}: no ${p}")
    }
    project.compileSourceRoots.clear()
    project.addCompileSourceRoot(srcIn.path)
    log.info("android.groovy: ${srcList} links its sources into ${srcIn}")
}

// ---------------------------------------------------------------- 1. AARs -> class path
def onClassPath = new DefaultArtifactHandler('aar')
onClassPath.extension = 'jar'
onClassPath.language = 'java'
onClassPath.addedToClasspath = true

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { is -> os << is } }
        }
    }
}

// aapt v1 predates some resource syntax that aapt2-era AARs use: rewrite it in a copy.
def RULES = 'v1'
def sanitizeRes = { File from, File to ->
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(to, from.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
            def t = f.getText('UTF-8')
            // <id name="x"/>  ->  <item type="id" name="x"/>
            t = t.replaceAll(/<id(\s+name="[^"]*")\s*\/>/, '<item type="id"$1/>')
            t = t.replaceAll(/<id(\s+name="[^"]*")\s*>\s*<\/id>/, '<item type="id"$1/>')
            out.setText(t, 'UTF-8')
        } else {
            out.bytes = f.bytes
        }
    }
}

// classes.jar plus the jars an AAR bundles under libs/, as one jar
def mergeJars = { List<File> jars, File out ->
    def seen = [] as Set
    new java.util.jar.JarOutputStream(new FileOutputStream(out)).withCloseable { jos ->
        jars.each { j ->
            new ZipFile(j).withCloseable { z ->
                z.entries().each { e ->
                    if (e.directory || e.name == 'META-INF/MANIFEST.MF' || !seen.add(e.name)) return
                    jos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                    z.getInputStream(e).withCloseable { is -> jos << is }
                    jos.closeEntry()
                }
            }
        }
    }
}

def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    def stampText = "${a.file.path} ${RULES}"
    if (!stamp.exists() || stamp.text != stampText) {
        dir.deleteDir()
        dir.mkdirs()
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) sanitizeRes(res, new File(dir, 'res-aapt1'))
        def jars = [new File(dir, 'classes.jar')].findAll { it.exists() }
        jars += (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort() ?: [])
        mergeJars(jars, new File(dir, 'classpath.jar'))  // empty if the AAR has no classes
        stamp.text = stampText
    }
    a.file = new File(dir, 'classpath.jar')
    a.artifactHandler = onClassPath

    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    def res = new File(dir, 'res-aapt1')
    def rtxt = new File(dir, 'R.txt')
    libs << [id: a.id, pkg: pkg, res: (res.isDirectory() && res.list().length > 0) ? res : null,
             rtxt: (rtxt.exists() && rtxt.length() > 0) ? rtxt : null, test: a.scope == 'test',
             manifest: new File(dir, 'AndroidManifest.xml')]
}
log.info("android.groovy: ${libs.size()} AARs on the class path, ${libs.count { it.res }} with resources")

if (!manifestFile.exists()) {
    log.warn("android.groovy: no ${manifestFile}: AARs are on the class path; no aapt, R classes or test_config")
    return
}

// ---------------------------------------------------------------- 2. aapt
// Debian's framework-res.apk is Android 10 (API 29): attributes of later APIs
// (android:dataExtractionRules, android:lStar, ...) are unknown to it. aapt runs on copies
// of the inputs; whatever it rejects as an unknown android: attribute is stripped from the
// copy and aapt runs again. The list of what was stripped lands in target/aapt/stripped.txt.
def appPkg = new XmlSlurper().parse(manifestFile).@package.text()
// Manifests are not merged (there is no manifest merger here). The resource apk is read only
// by Robolectric, which resolves activities from the apk's compiled manifest, so aapt links a
// test manifest: the app's manifest plus the <activity> entries of test-scoped AARs
// (ui-test-manifest's ComponentActivity, which createComposeRule() launches; androidx.test's
// invoker activities). Nothing else comes from the libraries' manifests: no androidx.startup
// provider, so WorkManager, ProcessLifecycleOwner, emoji2 ... are not auto-initialized.
def testManifest = new File(work, 'test/AndroidManifest.xml')
testManifest.parentFile.mkdirs()
def extra = new StringBuilder()
libs.findAll { it.test }.each { lib ->
    def text = lib.manifest.getText('UTF-8')
    (text =~ /(?s)<activity\b[^>]*?\/>|<activity\b[^>]*>.*?<\/activity>/).each { String act ->
        act = act.replaceAll(/android:name="\./, "android:name=\"${lib.pkg}.")
        extra << "        <!-- from ${lib.id} -->\n        ${act}\n"
    }
}
def appManifestText = manifestFile.getText('UTF-8')
testManifest.setText(extra ? appManifestText.replaceFirst(/<\/application>/, java.util.regex.Matcher.quoteReplacement(extra.toString() + '    </application>')) : appManifestText, 'UTF-8')

def aaptIn = new File(work, 'in')
aaptIn.deleteDir()
def manifestCopy = new File(aaptIn, 'AndroidManifest.xml')
manifestCopy.parentFile.mkdirs()
manifestCopy.bytes = testManifest.bytes
def resCopy = new File(aaptIn, 'res')
if (resDir.isDirectory()) sanitizeRes(resDir, resCopy) else resCopy.mkdirs()

def aaptGen = new File(work, 'gen')
def apk = new File(work, 'resources.ap_')
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '--min-sdk-version', minSdk, '--target-sdk-version', targetSdk,
           '-M', manifestCopy.path, '-I', frameworkRes.path, '-J', aaptGen.path, '-F', apk.path,
           '-S', resCopy.path]
libs.findAll { it.res }.each { cmd += ['-S', it.res.path] }
if (assetsDir.isDirectory()) cmd += ['-A', assetsDir.path]
new File(work, 'aapt-command.txt').text = cmd.collect { it.contains(' ') ? "'$it'" : it }
        .inject('') { acc, t -> acc + (t.startsWith('-') && acc ? ' \\\n  ' : (acc ? ' ' : '')) + t } + '\n'

def stripped = []
for (int attempt = 0; ; attempt++) {
    aaptGen.deleteDir()
    aaptGen.mkdirs()
    def proc = cmd.execute()
    def sout = new StringBuffer(), serr = new StringBuffer()
    proc.consumeProcessOutput(sout, serr)
    if (proc.waitFor() == 0) break
    def fixed = 0
    def errs = serr.toString()
    // "<file>:<line>: error: No resource identifier found for attribute 'X' in package 'android'"
    (errs =~ /(?m)^(\S+?):\d+: error: No resource identifier found for attribute '(\w+)' in package 'android'/).each { m, path, attr ->
        def f = new File(path)
        if (!f.path.startsWith(work.path) && !f.path.startsWith(new File(target, 'aar').path)) return
        def t = f.getText('UTF-8')
        def t2 = t.replaceAll(/\s+android:${attr}\s*=\s*"[^"]*"/, '')
        if (t2 != t) { f.setText(t2, 'UTF-8'); fixed++; stripped << "${f}: attribute android:${attr}" }
    }
    // "<file>:<line>: error: No resource found that matches the given name: attr 'android:X'."
    (errs =~ /(?m)^(\S+?):\d+: error: No resource found that matches the given name: attr 'android:(\w+)'/).each { m, path, attr ->
        def f = new File(path)
        if (!f.path.startsWith(work.path) && !f.path.startsWith(new File(target, 'aar').path)) return
        def t = f.getText('UTF-8')
        def t2 = t.replaceAll(/<attr\s+name="android:${attr}"\s*\/>/, '')
                  .replaceAll(/(?s)<item\s+name="android:${attr}"\s*>.*?<\/item>/, '')
        if (t2 != t) { f.setText(t2, 'UTF-8'); fixed++; stripped << "${f}: android:${attr} (styleable/style item)" }
    }
    // "ERROR: In <declare-styleable> S, unable to find attribute android:X" (no file named)
    (errs =~ /In <declare-styleable> (\w+), unable to find attribute android:(\w+)/).each { m, styleable, attr ->
        ([resCopy] + libs.findAll { it.res }*.res).each { dir ->
            dir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                if (!f.parentFile.name.startsWith('values') || !f.name.endsWith('.xml')) return
                def t = f.getText('UTF-8')
                if (!t.contains("name=\"${styleable}\"")) return
                def t2 = t.replaceAll(/<attr\s+name="android:${attr}"\s*\/>/, '')
                if (t2 != t) { f.setText(t2, 'UTF-8'); fixed++; stripped << "${f}: android:${attr} in styleable ${styleable}" }
            }
        }
    }
    if (fixed == 0 || attempt > 20) {
        throw new IllegalStateException("aapt failed (${work}/aapt-command.txt):\n${sout}\n${errs}")
    }
}
// the fixes to the unpacked AARs stay until they are unpacked again: keep a log beside them
if (stripped) new File(target, 'aar/stripped.log') << stripped.collect { it.toString() }.join('\n') + '\n'
new File(work, 'stripped.txt').text = stripped.collect { it.toString() }.join('\n') + '\n'
if (stripped) log.info("android.groovy: stripped ${stripped.size()} API>29 attribute uses aapt v1 cannot link (target/aapt/stripped.txt)")

// ---------------------------------------------------------------- 3. R classes
// aapt's R.java for the app package -> [class: [name: 'int value' | 'int[] {..}']]
def parseR = { File f ->
    def text = f.text.replaceAll(/(?s)\/\*.*?\*\//, '')
    def table = [:]
    def matcher = text =~ /(?s)public static final class (\w+)\s*\{(.*?)\n    \}/
    matcher.each { all, cls, body ->
        def fields = [:]
        (body =~ /public static (?:final )?int\[\]\s+(\w+)\s*=\s*\{([^}]*)\}\s*;/).each { m, n, v ->
            fields[n] = [array: true, value: v.replaceAll(/\s+/, ' ').trim()]
        }
        (body =~ /public static (?:final )?int\s+(\w+)\s*=\s*([^;]+);/).each { m, n, v ->
            fields[n] = [array: false, value: v.trim()]
        }
        table[cls] = fields
    }
    table
}
def appRFile = new File(aaptGen, appPkg.replace('.', '/') + '/R.java')
def table = parseR(appRFile)

def writeR = { String pkg, Map<String, Map> classes, boolean finalIds ->
    def f = new File(rOut, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    def sb = new StringBuilder("/* Generated by build-support/android.groovy from aapt's symbol table. */\n")
    sb << "package ${pkg};\n\npublic final class R {\n    private R() {}\n"
    classes.keySet().sort().each { cls ->
        sb << "\n    public static final class ${cls} {\n        private ${cls}() {}\n"
        classes[cls].keySet().sort().each { n ->
            def fld = classes[cls][n]
            if (fld.array) sb << "        public static final int[] ${n} = { ${fld.value} };\n"
            else sb << "        public static ${finalIds ? 'final ' : ''}int ${n} = ${fld.value};\n"
        }
        sb << "    }\n"
    }
    sb << "}\n"
    f.text = sb.toString()
}

rOut.deleteDir()
rOut.mkdirs()
def missing = []
def parseId = { String v -> v.startsWith('0x') ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v) }
libs.findAll { it.rtxt && it.pkg != appPkg }.groupBy { it.pkg }.each { pkg, group ->
    def classes = [:].withDefault { [:] }
    group.each { lib ->
        def styleable = null   // [name, ids from R.txt, [[field, index]]]
        def flush = {
            if (styleable == null) return
            // rebuild the styleable like the Android Gradle plugin: app attrs take aapt's ids,
            // android: attrs keep the framework ids R.txt has (even those aapt v1 could not
            // link, e.g. android:lStar: the API 35 runtime knows them); sorted by id
            def (sname, rIds, fields) = styleable
            def pairs = []
            fields.each { fname, idx ->
                long fw = idx < rIds.size() ? rIds[idx] : 0L
                def attrName = fname.substring(sname.length() + 1)
                long id
                if (fw != 0L) id = fw
                else {
                    def a = table['attr']?.get(attrName)
                    if (a == null) { missing << "${lib.id}: styleable ${fname}"; return }
                    id = parseId(a.value)
                }
                pairs << [fname, id]
            }
            pairs.sort { it[1] }
            classes['styleable'][sname] = [array: true, value: pairs.collect { String.format('0x%08x', it[1]) }.join(', ')]
            pairs.eachWithIndex { p, i -> classes['styleable'][p[0]] = [array: false, value: "${i}"] }
            styleable = null
        }
        lib.rtxt.eachLine { line ->
            def parts = line.trim().split(/\s+/, 4)
            if (parts.length < 4) return
            def (kind, cls, name, rest) = parts
            if (cls == 'styleable') {
                if (kind == 'int[]') {
                    flush()
                    def ids = (rest =~ /0x[0-9a-fA-F]+|\d+/).collect { parseId(it) }
                    styleable = [name, ids, []]
                } else if (styleable != null && name.startsWith(styleable[0] + '_')) {
                    styleable[2] << [name, Integer.parseInt(rest.trim())]
                }
                return
            }
            flush()
            def fld = table[cls]?.get(name)
            if (fld == null) missing << "${lib.id}: ${cls}.${name}"
            else classes[cls][name] = fld
        }
        flush()
    }
    writeR(pkg, classes, false)
}
new File(work, 'r-missing.txt').text = missing.collect { it.toString() }.join('\n') + '\n'
if (missing) log.warn("android.groovy: ${missing.size()} R.txt symbols are not in aapt's table (target/aapt/r-missing.txt), e.g. ${missing.take(3)}")

def report = new StringBuilder()
if (checkedInR?.exists()) {
    def given = parseR(checkedInR)
    def mismatches = []
    given.each { cls, fields ->
        fields.each { n, fld ->
            def got = table[cls]?.get(n)?.value
            def want = fld.value
            def norm = { v -> v == null ? null : (v.startsWith('0x') ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v)) }
            if (norm(got) != norm(want)) mismatches << "${cls}.${n}: R.java ${want}, aapt ${got}"
        }
    }
    def n = given.values().sum { it.size() } ?: 0
    report << "checked-in ${checkedInR}: ${n} ids, ${mismatches.size()} differ from aapt's\n"
    mismatches.each { report << "  ${it}\n" }
    new File(work, 'r-id-check.txt').text = report.toString()
    if (mismatches) {
        def msg = "R ids differ from ${checkedInR} (see ${work}/r-id-check.txt): ${mismatches.take(5)}"
        if (failOnIdMismatch) throw new IllegalStateException(msg) else log.warn(msg)
    }
    if (!mismatches) log.info("android.groovy: all ${n} ids of the checked-in R.java match aapt's; generated app R left out")
} else {
    writeR(appPkg, table, false)
}
project.addCompileSourceRoot(rOut.path)

// ---------------------------------------------------------------- 4. Robolectric
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def esc = { File f -> f.absolutePath.replace('\\', '\\\\').replace(':', '\\:') }
cfg.text = """# written by build-support/android.groovy; Robolectric reads it from the test class path
android_merged_manifest=${esc(testManifest)}
android_merged_assets=${esc(assetsDir)}
android_resource_apk=${esc(apk)}
android_custom_package=${appPkg}
"""
