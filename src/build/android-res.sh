#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = project basedir).
# 1. unzips every AAR copied by maven-dependency-plugin into target/aars/{main,test}
# 2. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
# 3. links app res + all AAR res with aapt v1 into target/app.ap_, generating R.java for
#    the app package, every library package, and the extra app packages
# 4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# 5. copies src/main/java, less the files pom.xml's build.excluded names, to target/java-src (the source root)
set -euo pipefail
APP_PKG="$1"; EXTRA_APP_PKGS="$2"; FRAMEWORK="$3"; EXCLUDED="${4:-}"
T=target
rm -rf $T/java-src; cp -a src/main/java $T/java-src
for f in $EXCLUDED; do rm -rf "$T/java-src/$f"; done
X=$T/aar-x
rm -rf "$X" $T/generated-sources/r; mkdir -p "$X" $T/classes $T/test-classes $T/generated-sources/r

unpack() { # $1 = dir of .aar files, $2 = class output dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$X/$(basename "$aar" .aar)"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # keep META-INF/*.kotlin_module: kotlinc needs them to see top-level functions (lifecycleScope...)
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    echo "$d" >> "$X/.$(basename "$2")"
  done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

RES_ARGS=(); LIB_PKGS=()
while read -r d; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && LIB_PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
done < "$X/.classes"
# aapt2-only syntax (<macro>, <id/>, android:lStar, re-typed android: attrs) -> aapt v1
perl src/build/aapt1-compat.pl $(printf '%s\n' "${RES_ARGS[@]}" | grep -v '^-S$')
mkdir -p $X/compat-res/values
echo '<resources><attr name="aapt1_android_lStar" format="float"/></resources>' > $X/compat-res/values/aapt1_compat_attrs.xml
RES_ARGS+=(-S $X/compat-res)

EXTRA=$(printf '%s\n' "${LIB_PKGS[@]}" ${EXTRA_APP_PKGS//:/ } | grep -vx "$APP_PKG" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -F $T/app.ap_ --min-sdk-version 21 --target-sdk-version 35
# stand-in attrs -> the R field names library bytecode expects (R.styleable.ColorStateListItem_android_lStar)
find $T/generated-sources/r -name R.java -exec sed -i 's/_aapt1_android_/_android_/g' {} +

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: linked ${#RES_ARGS[@]} res args, R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra packages"
# the project's androidx/fragment/R$id.java is the fragment library's id class: drop aapt's nested copy
perl -0pi -e 's/\n\s*public static final class id \{.*?\n    \}//s' $T/generated-sources/r/androidx/fragment/R.java
# javac takes R$id for R's member class "id" (library class files say so) and rejects it as a source: compile it alone
javac -nowarn -d $T/classes "$T/java-src/androidx/fragment/R\$id.java" && rm "$T/java-src/androidx/fragment/R\$id.java"
