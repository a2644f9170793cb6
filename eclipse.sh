#!/bin/bash
# Debian の Eclipse IDE (4.26) を blancoSOAP プラグイン入りで起動します (先に mvn package)。
#   bash eclipse.sh WORKSPACE  … ワークスペースを指定して IDE を起動 (画面がなければ xvfb-run -a を前に付ける)
#   bash eclipse.sh test       … IDE の中でテストを実行し、失敗があれば 0 以外で終了
set -e
WORKSPACE=$(realpath -m "${1:?ワークスペースのフォルダまたは test を指定してください}")
cd "$(dirname "$0")"
JARS=/usr/share/java CONF=$PWD/target/eclipse
rm -rf "$CONF"
# OSGi のマニフェストを持たない jar を包むバンドル: 名前 版 パッケージ接頭辞 jar...
wrap() {
  local d=$CONF/$1 v=$2 p=$3 cp= ex; shift 3
  for j; do cp=$cp,external:$JARS/$j; done
  ex=$(for j; do unzip -Z1 $JARS/$j; done | grep '\.class$' | sed 's#/[^/]*$##' | tr / . | grep "^$p" | sort -u | sed "s/$/;version=$v/" | paste -sd,)
  mkdir -p $d/META-INF
  printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nBundle-ClassPath: %s\nExport-Package: %s\nDynamicImport-Package: *\n' \
    ${d##*/} $v ${cp#,} $ex | while IFS= read -r l; do echo "$l" | fold -w 70 | sed '2,$s/^/ /'; done > $d/META-INF/MANIFEST.MF
  BUNDLES=$BUNDLES,reference:file:$d/
}
BUNDLES=reference:file:$JARS/org.apache.felix.scr.jar@2:start,reference:file:$JARS/equinox-common.jar@2:start,reference:file:$JARS/equinox-event.jar@2:start,reference:file:$JARS/eclipse-core-runtime.jar@4:start
wrap org.eclipse.swt 3.122.0 org.eclipse.swt org.eclipse.swt.jar
wrap org.osgi.service.event 1.4.0 org.osgi.service.event osgi.cmpn.jar
wrap org.osgi.service.prefs 1.1.1 org.osgi.service.prefs osgi.cmpn.jar
wrap org.osgi.util.promise 1.1.1 org.osgi.util.promise osgi.cmpn.jar
wrap org.osgi.util.function 1.1.0 org.osgi.util.function osgi.cmpn.jar
wrap bouncycastle 1.72.0 org.bouncycastle bcprov.jar bcpg.jar
wrap org.apache.commons.jxpath 1.3.0 org.apache.commons.jxpath commons-jxpath.jar
wrap org.junit 4.13.2 '' junit4.jar hamcrest.jar
for b in icu4j jna jna-platform atinject-jsr330-api geronimo-annotation-1.3-spec xz xml-apis-ext batik-{css,i18n,util,gui-util} \
  equinox-{app,bidi,preferences,registry,security} equinox-p2-{artifact-repository,core,engine,jarprocessor,metadata,metadata-repository,repository} \
  eclipse-core-{commands,contenttype,databinding,databinding-observable,databinding-property,expressions,filebuffers,filesystem,jobs,net,resources} \
  eclipse-e4-core-{commands,contexts,di,di-annotations,di-extensions,di-extensions-supplier,services} eclipse-e4-emf-xpath \
  eclipse-e4-ui-{bindings,css-core,css-swt,css-swt-theme,di,dialogs,ide,model-workbench,services,widgets,workbench,workbench-addons-swt,workbench-renderers-swt,workbench-swt,workbench3} \
  eclipse-emf-{common,ecore,ecore-change,ecore-xmi} eclipse-{compare,compare-core,help,jface,jface-databinding,jface-text,ltk-core-refactoring,ltk-ui-refactoring,team-core,team-ui,text,ui,ui-editors,ui-forms,ui-ide,ui-ide-application,ui-navigator,ui-navigator-resources,ui-views,ui-views-properties-tabbed,ui-workbench,ui-workbench-texteditor,urischeme}; do
  BUNDLES=$BUNDLES,reference:file:$JARS/$b.jar
done
BUNDLES=$BUNDLES,reference:file:$(ls $PWD/target/blanco.plugin.soap-*.jar)
APP=org.eclipse.ui.ide.workbench TIMEOUT=0
if [ "$1" = test ]; then
  BUNDLES=$BUNDLES,reference:file:$PWD/target/test-classes/ APP=blanco.plugin.soap.test WORKSPACE=$CONF/workspace TIMEOUT=900
fi
echo org.eclipse.urischeme/processedSchemes=eclipse+command > $CONF/customization.ini
printf '%s\n' osgi.framework=file:$JARS/eclipse-osgi.jar osgi.bundles.defaultStartLevel=4 eclipse.application=$APP \
  eclipse.pluginCustomization=$CONF/customization.ini osgi.bundles=$BUNDLES > $CONF/config.ini
export HOME=$CONF/home
exec timeout $TIMEOUT java -Duser.home=$HOME -jar $JARS/equinox-launcher.jar -configuration $CONF -data "$WORKSPACE" -consoleLog
