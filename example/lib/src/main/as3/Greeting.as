package {
    public class Greeting {
        public static const TEXT:String = "hello";
    }
}
