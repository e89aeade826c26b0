#!/usr/bin/env bash
# Builds target/assets (tracked assets, data generated from the npm packages, copies of machine
# fonts, placeholder art, zipped book HTML) and packages it with the resources through aapt into
# target/resources.ap_, the file Robolectric reads resources and assets from.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/assets
[ -d node_modules/quran-meta ] || npm ci --no-audit --no-fund
rm -rf "$out" && mkdir -p "$out/madani" "$out/mushaf" "$out/study"
cp -r src/main/assets/. "$out"
node tools/generate.mjs "$out"
fonts=/usr/share/fonts
cp "$fonts/truetype/freefarsi/FreeFarsi.ttf" "$out/Sahel.ttf"
cp "$fonts/truetype/freefarsi/FreeFarsi-Bold.ttf" "$out/Sahel-Bold.ttf"
cp "$fonts/opentype/fonts-hosny-amiri/AmiriQuran.ttf" "$out/AmiriQuran.ttf"
for name in legacy-quran book-persian source-islamic source-islamic2 source-wingdings3; do
    cp "$fonts/truetype/freefarsi/FreeFarsi.ttf" "$out/study/$name.ttf"
done
cp "$fonts/truetype/freefarsi/FreeFarsi.ttf" "$out/madani/qcf_bsml.ttf"
cp src/main/art/mushaf-page.png "$out/mushaf/page001.png"
for page in $(seq 1 604); do
    printf -v n '%03d' "$page"
    ln -f "$out/madani/qcf_bsml.ttf" "$out/madani/qcf_p$n.ttf"
    [ "$page" = 1 ] || ln -f "$out/mushaf/page001.png" "$out/mushaf/page$n.png"
done
cp src/main/art/page-turn.wav "$out/page-turn.wav"
(cd src/main/book/text && zip -qX "../../../../$out/study/book-text.zip" *.html)
(cd src/main/book/pages && zip -qX "../../../../$out/study/book-rich-pages.zip" *.html)
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$out" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
config=target/test-classes/com/android/tools
mkdir -p "$config"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
    "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$out" > "$config/test_config.properties"
