#!/bin/bash
# Unpacks the AARs Maven copied to target/aar (classes into target/classes, res patched for aapt v1),
# then runs aapt: R.java (+ an R per library package) and target/armyman.ap_.
# "aapt.sh DIR" only regenerates the R sources into DIR (reads target/, writes nothing there).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aarx
if [ -z "${1:-}" ]; then
  mkdir -p $X $T/classes $T/libjars
  for a in $T/aar/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$X/$n; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $T/classes && cp "$j" $T/libjars/$n-$(basename "$j")
    done
    if [ -d "$d/res" ]; then
      rm -rf "$d"/res/*-v3[0-9]
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#"@id/#"@+id/#g' \
        -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    fi
    rm "$a"
  done
fi
OUT=${1:-$T/generated-sources/r}
rm -rf "$OUT/com/mitero/armyman/R.java"; mkdir -p "$OUT"
# aapt v1 rejects forward "@id/x" references: give it a copy of the app res with "@+id/x"
A=${1:+$1/..}; A=${A:-$T}/appres; rm -rf "$A"; cp -r src/main/res "$A"; sed -i 's#"@id/#"@+id/#g' "$A"/layout*/*.xml
S=(); P=()
for d in $X/*/; do
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P+=("$p")
done
F=(); [ -z "${1:-}" ] && F=(-F $T/armyman.ap_ -A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S "$A" "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT" "${F[@]}"
R=$OUT/com/mitero/armyman/R.java
sed -i 's/public static final class/public static class/' "$R"
C=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$R")
for p in $(printf '%s\n' "${P[@]}" | sort -u); do
  [ "$p" = com.mitero.armyman ] && continue
  mkdir -p "$OUT/${p//.//}"
  { echo "package $p; public final class R {"
    for c in $C; do echo " public static class $c extends com.mitero.armyman.R.$c {}"; done
    echo "}"; } > "$OUT/${p//.//}/R.java"
done
