// Stand-in for the valvadex agent: premain and a small ASM weaver for @Weaving classes.
package valvadex.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class WeavingAgent implements ClassFileTransformer {
	static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";

	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new WeavingAgent());
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (loader == null || !new String(bytes, StandardCharsets.ISO_8859_1).contains(WEAVING))
			return null;
		try {
			ClassNode weaving = read(new ClassReader(bytes));
			if (!isWeaving(weaving))
				return null;
			Enumeration<URL> urls = loader.getResources(name + ".class");
			while (urls.hasMoreElements()) {
				InputStream in = urls.nextElement().openStream();
				try {
					ClassNode origin = read(new ClassReader(in));
					if (!isWeaving(origin))
						return merge(origin, weaving);
				} finally {
					in.close();
				}
			}
			Logger.println("weaving", name + ": no original found", null);
		} catch (Throwable t) {
			Logger.println("weaving", name, t);
		}
		return null;
	}

	static ClassNode read(ClassReader reader) {
		ClassNode node = new ClassNode();
		reader.accept(node, 0);
		return node;
	}

	static boolean isWeaving(ClassNode node) {
		if (node.invisibleAnnotations != null)
			for (AnnotationNode a : node.invisibleAnnotations)
				if (WEAVING.equals(a.desc))
					return true;
		return false;
	}

	static byte[] merge(ClassNode origin, ClassNode weaving) {
		origin.fields.addAll(weaving.fields);
		for (MethodNode m : weaving.methods) {
			if (m.name.startsWith("<"))
				continue;
			for (MethodNode o : origin.methods) {
				if (o.name.equals(m.name) && o.desc.equals(m.desc)) {
					o.name = o.name + "$origin";
					for (AbstractInsnNode insn : m.instructions.toArray()) {
						if (insn.getOpcode() == Opcodes.INVOKESTATIC && ORIGIN_METHOD.equals(((MethodInsnNode) insn).owner)) {
							InsnList call = new InsnList();
							call.add(new VarInsnNode(Opcodes.ALOAD, 0));
							int slot = 1;
							for (Type t : Type.getArgumentTypes(m.desc)) {
								call.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
								slot += t.getSize();
							}
							call.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, origin.name, o.name, o.desc, false));
							m.instructions.insert(insn, call);
							m.instructions.remove(insn);
						}
					}
					break;
				}
			}
			origin.methods.add(m);
		}
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		origin.accept(writer);
		return writer.toByteArray();
	}
}
