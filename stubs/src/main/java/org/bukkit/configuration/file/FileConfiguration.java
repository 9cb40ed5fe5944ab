/* Stand-in for Bukkit's FileConfiguration (not the real API): a YAML file read by dotted paths, with defaults. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	/** the values and the defaults, each under its dotted path */
	private final Map<String, Object> values = new LinkedHashMap<>(), defaults = new LinkedHashMap<>();
	private final Options options = new Options();

	public class Options {
		private String header;
		private boolean copyDefaults;

		public Options header(String value) { header = value; return this; }
		public boolean copyHeader() { return true; }
		public Options copyDefaults(boolean value) { copyDefaults = value; return this; }
	}

	public Options options() { return options; }

	public void addDefault(String path, Object value) { defaults.put(path, value); }

	public Object get(String path) { return values.containsKey(path) ? values.get(path) : defaults.get(path); }

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) { return Boolean.TRUE.equals(get(path)); }

	public static FileConfiguration load(File file) {
		FileConfiguration config = new FileConfiguration();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				config.flatten("", new Yaml().load(in));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return config;
	}

	private void flatten(String prefix, Map<?, ?> map) {
		if (map == null) return;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (entry.getValue() instanceof Map) flatten(prefix + entry.getKey() + ".", (Map<?, ?>) entry.getValue());
			else values.put(prefix + entry.getKey(), entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	public void save(File file) {
		if (options.copyDefaults) defaults.forEach(values::putIfAbsent);
		Map<String, Object> tree = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Map<String, Object> node = tree;
			String[] keys = entry.getKey().split("\\.");
			for (int i = 0; i < keys.length - 1; i++) {
				node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
			}
			node.put(keys[keys.length - 1], entry.getValue());
		}
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		String text = new Yaml(dumper).dump(tree);
		// Only the first line of a multi-line header gets the # mark here, while Bukkit marks
		// every line of the header.
		if (options.header != null && options.copyHeader()) text = "# " + options.header + "\n" + text;
		// A failed write is printed and dropped here, while Bukkit's save(File) throws IOException
		// to the caller.
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
