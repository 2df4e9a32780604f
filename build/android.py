#!/usr/bin/env python3
"""Prepares what Maven can't: fetches the AAR libraries of libs.txt flat, unpacks their classes into
target/classes, makes their resources readable by Debian's aapt v1 and packs them with the app's
into the resources apk that Robolectric reads, with an R class for each library package."""
import io, os, re, shutil, subprocess, zipfile

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(RAIZ, "target")
LIBS = os.path.join(T, "libs")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def sh(*cmd):
    """Runs cmd, leaving out aapt's harmless ResourceType warnings."""
    r = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    print("".join(l for l in r.stderr.splitlines(True) if not l.startswith("ResourceType W")), end="")
    r.check_returncode()


def libros():
    """The lines of libs.txt: group, artifact, version, type, and whether only the tests use it."""
    for linea in open(os.path.join(RAIZ, "build", "libs.txt")):
        if linea.strip():
            g, a, v, tipo = linea.split()[0].split(":")
            yield g, a, v, tipo, "test" in linea.split()[1:]


def traer():
    """A throwaway pom with every artifact flat, each excluding its own dependencies."""
    deps = ""
    for g, a, v, tipo, _ in libros():
        deps += (f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                 f"<type>{tipo}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                 "</exclusion></exclusions></dependency>\n")
    os.makedirs(LIBS, exist_ok=True)
    with open(os.path.join(LIBS, "pom.xml"), "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId>"
                f"<version>1</version><dependencies>\n{deps}</dependencies></project>\n")
    sh("mvn", "-q", "-B", "-f", os.path.join(LIBS, "pom.xml"), "dependency:copy-dependencies",
       "-DoutputDirectory=" + os.path.join(LIBS, "archivos"))


def extraer(z, destino):
    for n in z.namelist():
        if not n.endswith("/") and not re.search(r"module-info\.class$|^META-INF/.*\.(SF|RSA|DSA)$", n):
            z.extract(n, destino)


def desempacar():
    """Classes into target/classes (test-only libraries into target/test-classes), resources into
    target/libs/res/<name>; answers the packages that need an R class."""
    paquetes, res = [], []
    for g, a, v, tipo, prueba in libros():
        destino = os.path.join(T, "test-classes" if prueba else "classes")
        with zipfile.ZipFile(os.path.join(LIBS, "archivos", f"{a}-{v}.{tipo}")) as z:
            if tipo == "jar":
                extraer(z, destino)
                continue
            for n in z.namelist():
                if n == "classes.jar" or n.startswith("libs/") and n.endswith(".jar"):
                    extraer(zipfile.ZipFile(io.BytesIO(z.read(n))), destino)
            recursos = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if prueba or not recursos:
                continue
            carpeta = os.path.join(LIBS, "res", a)
            for n in recursos:
                z.extract(n, os.path.join(LIBS, "tmp"))
            shutil.move(os.path.join(LIBS, "tmp", "res"), carpeta)
            res.append(carpeta)
            paquete = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            if z.read("R.txt").strip() and paquete != "androidx.recyclerview":
                paquetes.append(paquete)
    return paquetes, res


def conocidos():
    """The attributes of API 29's framework, as Debian's framework-res.apk declares them."""
    salida = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", salida)) | {"lStar"}


def arreglar(carpetas):
    """Rewrites what aapt v1 refuses in the libraries' resources."""
    sabe = conocidos()
    otro = lambda m: m.group(0) if m.group(1) in sabe else ""
    for carpeta in carpetas:
        for d in os.listdir(carpeta):
            v = re.search(r"-v(\d+)", d)
            if v and int(v.group(1)) > 29:
                shutil.rmtree(os.path.join(carpeta, d))
        archivos = [os.path.join(r, f) for r, _, fs in os.walk(carpeta) for f in fs if f.endswith(".xml")]
        macros = {}
        for f in archivos:
            if "/values" in f:
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()))
        for f in archivos:
            x = open(f).read()
            x = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], x)
            if "/values" in f:
                x = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", x)
                x = re.sub(r"<id\b", '<item type="id"', x).replace("</id>", "</item>")
                x = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", x)
                x = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", x)
                x = re.sub(r'<dimen (name="[^"]+">[^<]*%)</dimen>', r'<item type="dimen" \1</item>', x)
                x = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', otro, x)
                x = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', otro, x)
            else:
                x = x.replace('="@id/', '="@+id/')
                x = re.sub(r'\s+android:(\w+)="[^"]*"', otro, x)
            open(f, "w").write(x)


def lstar():
    """android:lStar (API 31) in a tiny extra framework package, so that TextInputLayout finds it."""
    d = os.path.join(T, "lstar")
    os.makedirs(os.path.join(d, "res", "values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write('<manifest package="android"/>')
    open(os.path.join(d, "res", "values", "lstar.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>')
    sh("aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"), "-S", os.path.join(d, "res"),
       "-I", FRAMEWORK, "-F", os.path.join(d, "lstar.apk"))
    return os.path.join(d, "lstar.apk")


if __name__ == "__main__":
    marca = os.path.join(LIBS, "paquetes.txt")
    if not os.path.exists(marca):
        shutil.rmtree(os.path.join(LIBS, "res"), ignore_errors=True)
        traer()
        paquetes, carpetas = desempacar()
        arreglar(carpetas)
        open(marca, "w").write("\n".join([":".join(paquetes)] + carpetas))
    paquetes, *carpetas = open(marca).read().split("\n")
    fuentes = os.path.join(T, "generated-sources", "aapt")
    shutil.rmtree(fuentes, ignore_errors=True)
    os.makedirs(fuentes)
    sh("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(RAIZ, "src", "main", "AndroidManifest.xml"), "-S", os.path.join(RAIZ, "src", "main", "res"),
       *[a for c in carpetas for a in ("-S", c)], "-I", FRAMEWORK, "-I", lstar(),
       "-F", os.path.join(T, "resources.ap_"), "-J", fuentes, "--extra-packages", paquetes)
    # The app's R is the hand-written one, whose ids public.xml pins.
    os.remove(os.path.join(fuentes, "com", "telvelia", "clipstampede", "R.java"))
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        f"android_merged_manifest={RAIZ}/src/main/AndroidManifest.xml\n"
        f"android_resource_apk={T}/resources.ap_\nandroid_custom_package=com.telvelia.clipstampede\n")
